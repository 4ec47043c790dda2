// Stand-in for the receiver-based Kafka consumer library `consumer.kafka`, which no registry
// serves: one Spark receiver reading its share of the topic's partitions with kafka-clients.
package consumer.kafka;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.spark.storage.StorageLevel;
import org.apache.spark.streaming.receiver.Receiver;
import org.apache.zookeeper.ZooKeeper;

class KafkaReceiver extends Receiver<MessageAndMetadata<byte[]>> {

    private final Properties props;
    private final int index;
    private final int count;
    private final KafkaMessageHandler<byte[]> handler;
    private transient Thread thread;
    private volatile boolean stopping;

    KafkaReceiver(Properties props, int index, int count, StorageLevel level, KafkaMessageHandler<byte[]> handler) {
        super(level);
        this.props = props;
        this.index = index;
        this.count = count;
        this.handler = handler;
    }

    @Override
    public void onStart() {
        stopping = false;
        thread = new Thread(this::consume, "kafka-receiver-" + index);
        thread.start();
    }

    @Override
    public void onStop() {
        stopping = true;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void consume() {
        String topic = props.getProperty("kafka.topic");
        try {
            ZooKeeper zk = ProcessedOffsetManager.connect(props);
            Properties config = new Properties();
            config.put("bootstrap.servers", findBrokers(zk));
            config.put("key.deserializer", ByteArrayDeserializer.class.getName());
            config.put("value.deserializer", ByteArrayDeserializer.class.getName());
            KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(config);

            List<TopicPartition> mine = new ArrayList<>();
            for (PartitionInfo info : consumer.partitionsFor(topic)) {
                if (info.partition() % count == index) {
                    mine.add(new TopicPartition(topic, info.partition()));
                }
            }
            consumer.assign(mine);
            if ("true".equals(props.getProperty("consumer.forcefromstart"))) {
                consumer.seekToBeginning(mine);
            } else {
                for (TopicPartition tp : mine) {
                    Long saved = ProcessedOffsetManager.readOffset(zk, props, tp.partition());
                    if (saved != null) {
                        consumer.seek(tp, saved + 1);
                    } else {
                        consumer.seekToEnd(Collections.singletonList(tp));
                    }
                }
            }
            zk.close();

            while (!stopping) {
                if (mine.isEmpty()) {
                    Thread.sleep(500);
                    continue;
                }
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                    store(new MessageAndMetadata<>(handler.process(record.value()), record.key(),
                            record.topic(), new Partition(record.partition()), record.offset()));
                }
            }
            consumer.close();
        } catch (Exception e) {
            restart("Error while reading topic " + topic, e);
        }
    }

    // Broker registrations as a ZooKeeper-mode broker writes them under /brokers/ids/<id>.
    private static String findBrokers(ZooKeeper zk) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        List<String> brokers = new ArrayList<>();
        for (String id : zk.getChildren("/brokers/ids", false)) {
            JsonNode node = mapper.readTree(zk.getData("/brokers/ids/" + id, false, null));
            if (node.hasNonNull("host")) {
                brokers.add(node.get("host").asText() + ":" + node.get("port").asInt());
            } else {
                String endpoint = node.get("endpoints").get(0).asText();
                brokers.add(endpoint.substring(endpoint.indexOf("://") + 3));
            }
        }
        return String.join(",", brokers);
    }
}
