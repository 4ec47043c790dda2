// Stand-in for the receiver-based Kafka consumer library `consumer.kafka`, which no registry
// serves: the partition a message came from.
package consumer.kafka;

import java.io.Serializable;

public class Partition implements Serializable {

    private final int partition;

    public Partition(int partition) {
        this.partition = partition;
    }

    public String getId() {
        return String.valueOf(partition);
    }
}
