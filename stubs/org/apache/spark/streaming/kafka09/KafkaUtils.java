// Stand-in for MapR Streams' Spark integration (kafka09), which is not rebuilt here: hands on to
// the kafka010 integration so the code runs against a normal Kafka broker.
package org.apache.spark.streaming.kafka09;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.ConsumerStrategy;
import org.apache.spark.streaming.kafka010.LocationStrategy;

public class KafkaUtils {

    public static <K, V> JavaInputDStream<ConsumerRecord<K, V>> createDirectStream(JavaStreamingContext jsc,
            LocationStrategy locationStrategy, ConsumerStrategy<K, V> consumerStrategy) {
        return org.apache.spark.streaming.kafka010.KafkaUtils.createDirectStream(jsc, locationStrategy, consumerStrategy);
    }
}
