/*
 * Orders tuples ascending by their integer first element and ignores the record; equal keys
 * compare as 0, and comparing rather than subtracting avoids int overflow.
 */
package consumers.spark.message.utils;

import java.util.Comparator;

import org.apache.kafka.clients.consumer.ConsumerRecord;

import scala.Tuple2;

public class KeySort implements Comparator<Tuple2<Integer, ConsumerRecord<String, byte[]>>> {

  @Override
  public int compare(Tuple2<Integer, ConsumerRecord<String, byte[]>> o1,
                     Tuple2<Integer, ConsumerRecord<String, byte[]>> o2) {
    if (o1._1 < o2._1)
      return -1;
    else if (o1._1 > o2._1)
      return 1;
    else
      return 0;

  }
}
