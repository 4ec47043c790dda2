/*
 * Base type for Spark partition functions that turn an iterator of string Kafka records into pairs
 * of an Integer and a byte-valued record.
 */
package consumers.spark.message.mappers;

import java.util.Iterator;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.api.java.function.PairFlatMapFunction;

public abstract class AbstractMessageMapper  implements PairFlatMapFunction<Iterator<ConsumerRecord<String,String>>, Integer ,ConsumerRecord<String,byte[]>>{

}
