/*
 * Reads the earliest retained offset of each partition of a Kafka topic into a Mongo DBObject
 * keyed by partition number, and splits comma-separated topic lists into cleaned names.
 * getTopicInfo opens a short-lived consumer, walks the partitions from topic metadata, seeks each
 * to its beginning, records the position, and closes the consumer whether it succeeds or fails.
 * main runs fixed inputs through a topic regex, the list splitter and getTopicInfo against a local
 * broker.
 */
package consumers.kafka;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import infoworks.tools.ExceptionHandling.IWException;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kafka.common.TopicAndPartition;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;

public class KafkaTopicList {

    /**
     * Splits on commas and strips every whitespace character from each piece, inner spaces
     * included, so "ab c" becomes "abc"; pieces left empty are dropped. For "abcd, ,asdasd" the
     * middle piece becomes "" and the result is [abcd, asdasd]. If nothing survives, a
     * RuntimeException reports the raw input and its character length.
     */
    private static List<String> getTopicNamesAsArray(String kafkaTopic){
        String[] topics = kafkaTopic.split(",");
        List<String> returnVal = new ArrayList<>();
        for(String topic : topics){
            topic = StringUtils.deleteWhitespace(topic);
            if(StringUtils.isNotEmpty(topic)){
                returnVal.add(topic);
            }
        }

        if(returnVal.size() <= 0){
            throw new RuntimeException("Topic list seams to be empty or some typo while entering. Entered Topics are "+kafkaTopic+" of size "+kafkaTopic.length());
        }

        return returnVal;
    }

    public static void main(String[] args) {
        try{
            String holsteinTopic = "GOM-HOLSTEIN-REALTIME";
            // matches() needs the whole string to fit the pattern, so GOM-HOLSTEIN-REALTIME
            // matches with the group capturing "-HOLSTEIN-" and true is printed.
            Pattern pattern = Pattern.compile("GOM(.*)REALTIME");
            Matcher matcher = pattern.matcher(holsteinTopic);

            System.out.println(matcher.matches());
            System.exit(-1);

            String topicList = "abcd, ,asdasd";

            System.out.println(getTopicNamesAsArray(topicList));
            System.exit(-1);

            DBObject topicInfo = getTopicInfo("test","localhost:9092");
            System.out.println("Here "+topicInfo);

            Map<TopicAndPartition, Long> topicMap = new HashMap<>();
            // getTopicInfo stores partition numbers as string keys and offsets as boxed longs, so
            // each key is parsed back to an int and each value cast to Long.
            for(String key : topicInfo.keySet()) {
                Integer partition = Integer.parseInt(key);
                Long offset = (Long) topicInfo.get(key);
                topicMap.put(new TopicAndPartition("test_streaming", partition), offset);
            }

            System.out.println(topicMap);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Prints partition and offset for each entry whose key contains "partition", taking the number
     * after the first underscore, so "partition_3" yields 3; a key with no underscore or a
     * non-numeric second part throws.
     */
    private static void test(Map<String,Object> value){
        for(Map.Entry<String,Object> entry : value.entrySet()){
            String key = entry.getKey();
            if(key.contains("partition")){
                int partition = Integer.parseInt(key.split("_")[1]);
                System.out.println("partition "+partition+" offset "+entry.getValue());
            }
        }
    }

    public static DBObject getTopicInfo(String topicName, String bootStrapServers) {

        KafkaConsumer<String, String> consumer = null;
        try {

            // Prints the URL the KafkaConsumer class was loaded from, which shows which client jar
            // is on the classpath.
            Class klass = KafkaConsumer.class;
            URL location = klass.getResource('/' + klass.getName().replace('.', '/') + ".class");
            System.out.println(location);

            DBObject topicInformation = new BasicDBObject();
            Properties props = new Properties();
            props.put("bootstrap.servers", bootStrapServers);
            // A random group id gives a new consumer group on each call, so offsets committed by
            // other groups do not affect the positions read here.
            props.put("group.id", UUID.randomUUID().toString());
            props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
            props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");

            consumer = new KafkaConsumer<String, String>(props);

            Map<String, List<PartitionInfo>> topics = consumer.listTopics();

            // A missing topic raises IWException, which the catch below wraps in a second
            // IWException.
            if (!topics.containsKey(topicName)) {
                throw new IWException("Topic " + topicName + " not found");
            }
            List<PartitionInfo> partitions = topics.get(topicName);

            // For each partition: subscribe, poll briefly so the group assigns partitions, seek to
            // the start, then read position, which triggers the lazy seek and returns the earliest
            // offset the broker still holds. The result has one entry per partition, for example
            // {"0": 0, "1": 15}.
            for (PartitionInfo partition : partitions) {
                consumer.subscribe(Collections.singletonList(partition.topic()));
                consumer.poll(20);
                TopicPartition topicPartition = new TopicPartition(partition.topic(), partition.partition());
                consumer.seekToBeginning(Collections.singleton(topicPartition));
                //Get the earliest offset by seeking to the beginning
                long minOffset = consumer.position(topicPartition);
                topicInformation.put(String.valueOf(partition.partition()),minOffset);
            }
            return topicInformation;
        } catch (Exception e) {
            throw new IWException("Error getting topic info from kafka", e);
        } finally {
            if (consumer != null) {
                System.out.println("Closing consumer");
                consumer.close();
            }
        }
    }
}
