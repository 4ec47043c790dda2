// Stand-in for MapR Streams' Spark integration (kafka09), which is not rebuilt here: hands on to
// the kafka010 integration so the code runs against a normal Kafka broker.
package org.apache.spark.streaming.kafka09;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.kafka.common.TopicPartition;
import org.apache.spark.streaming.kafka010.ConsumerStrategy;

public class ConsumerStrategies {

    public static <K, V> ConsumerStrategy<K, V> Subscribe(Collection<String> topics, Map<String, Object> kafkaParams) {
        return org.apache.spark.streaming.kafka010.ConsumerStrategies.Subscribe(topics, kafkaParams);
    }

    public static <K, V> ConsumerStrategy<K, V> Subscribe(Collection<String> topics, Map<String, Object> kafkaParams,
            Map<TopicPartition, Long> offsets) {
        return org.apache.spark.streaming.kafka010.ConsumerStrategies.Subscribe(topics, kafkaParams, offsets);
    }

    public static <K, V> ConsumerStrategy<K, V> SubscribePattern(Pattern pattern, Map<String, Object> kafkaParams) {
        return org.apache.spark.streaming.kafka010.ConsumerStrategies.SubscribePattern(pattern, kafkaParams);
    }

    public static <K, V> ConsumerStrategy<K, V> SubscribePattern(Pattern pattern, Map<String, Object> kafkaParams,
            Map<TopicPartition, Long> offsets) {
        return org.apache.spark.streaming.kafka010.ConsumerStrategies.SubscribePattern(pattern, kafkaParams, offsets);
    }
}
