// Stand-in for the receiver-based Kafka consumer library `consumer.kafka`, which no registry
// serves: starts the receivers and returns the union of their streams.
package consumer.kafka;

import java.util.Properties;

import org.apache.spark.storage.StorageLevel;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;

public class ReceiverLauncher {

    public static JavaDStream<MessageAndMetadata<byte[]>> launch(JavaStreamingContext jsc, Properties props,
            int numberOfReceivers, StorageLevel level, KafkaMessageHandler<byte[]> handler) {
        JavaDStream<MessageAndMetadata<byte[]>> union = null;
        for (int i = 0; i < numberOfReceivers; i++) {
            KafkaReceiver receiver = new KafkaReceiver(props, i, numberOfReceivers, level, handler);
            JavaDStream<MessageAndMetadata<byte[]>> stream = jsc.receiverStream(receiver);
            if (union == null) {
                union = stream;
            } else {
                union = union.union(stream);
            }
        }
        return union;
    }
}
