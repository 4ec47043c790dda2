/*
 * Returns each received payload unchanged, as raw bytes.
 */
package consumers.spark.message.handlers;

import consumer.kafka.KafkaMessageHandler;

public class ReciverBasedMessageHandler  extends KafkaMessageHandler<byte[]> {

	@Override
	protected byte[] process(byte[] bytes) {
		return bytes;
	}

}
