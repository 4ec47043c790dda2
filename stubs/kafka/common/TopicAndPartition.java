// Stand-in for kafka.common.TopicAndPartition, which Kafka's core no longer has: a topic name
// and a partition number, usable as a map key.
package kafka.common;

import java.util.Objects;

public class TopicAndPartition {

    private final String topic;
    private final int partition;

    public TopicAndPartition(String topic, int partition) {
        this.topic = topic;
        this.partition = partition;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TopicAndPartition)) {
            return false;
        }
        TopicAndPartition that = (TopicAndPartition) other;
        return Objects.equals(topic, that.topic) && partition == that.partition;
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, partition);
    }

    @Override
    public String toString() {
        return "[" + topic + "," + partition + "]";
    }
}
