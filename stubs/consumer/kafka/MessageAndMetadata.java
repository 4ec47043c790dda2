// Stand-in for the receiver-based Kafka consumer library `consumer.kafka`, which no registry
// serves: one message stored by a receiver, with its key, topic, partition and offset.
package consumer.kafka;

import java.io.Serializable;

public class MessageAndMetadata<T> implements Serializable {

    private final T payload;
    private final byte[] key;
    private final String topic;
    private final Partition partition;
    private final long offset;

    public MessageAndMetadata(T payload, byte[] key, String topic, Partition partition, long offset) {
        this.payload = payload;
        this.key = key;
        this.topic = topic;
        this.partition = partition;
        this.offset = offset;
    }

    public T getPayload() {
        return payload;
    }

    public byte[] getKey() {
        return key;
    }

    public String getTopic() {
        return topic;
    }

    public Partition getPartition() {
        return partition;
    }

    public long getOffset() {
        return offset;
    }
}
