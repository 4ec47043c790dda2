// Stand-in for the receiver-based Kafka consumer library `consumer.kafka`, which no registry
// serves: turns the raw bytes of each message into the payload the receivers store.
package consumer.kafka;

import java.io.Serializable;

public abstract class KafkaMessageHandler<T> implements Serializable {

    protected abstract T process(byte[] payload);
}
