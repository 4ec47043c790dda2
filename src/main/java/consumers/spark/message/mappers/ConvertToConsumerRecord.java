/*
 * Spark flat-map function that turns a partition of receiver messages into string ConsumerRecords
 * with the same topic, partition and offset. It collects them in a list and returns that list's
 * iterator.
 */
package consumers.spark.message.mappers;

import consumer.kafka.MessageAndMetadata;

import infoworks.tools.ExceptionHandling.IWException;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.api.java.function.FlatMapFunction;

public class ConvertToConsumerRecord implements FlatMapFunction<Iterator<MessageAndMetadata<byte[]>>, ConsumerRecord<String, String>>{
	
	public ConvertToConsumerRecord() {

	}

	@Override
	public Iterator<ConsumerRecord<String, String>> call(Iterator<MessageAndMetadata<byte[]>> inputRecords) {

		// Holds the last payload text for the error message and stays "empty" until a payload has
		// been read.
		String currentRecord ="empty";

		try {
			ArrayList<ConsumerRecord<String, String>> convertedRecords = new ArrayList<ConsumerRecord<String, String>>();
			while (inputRecords.hasNext()) {
				MessageAndMetadata<byte[]> inputRecord = inputRecords.next();
				ConsumerRecord<String, String> outputRecord;
				// Messages with a null payload are skipped, so the output can be shorter than the
				// input.
				if (inputRecord.getPayload() != null) {
					currentRecord = new String(inputRecord.getPayload());
					if (inputRecord.getKey() != null) {
						// The partition id is parsed as an int, so an id that is not numeric
						// throws NumberFormatException and the catch below handles it.
						outputRecord = new ConsumerRecord<String,String>(inputRecord.getTopic(),Integer.parseInt(inputRecord.getPartition().getId()), inputRecord.getOffset(), new String(inputRecord.getKey()),new String(inputRecord.getPayload()));
					} else {
						// A null key is replaced by the fixed text "dummyKey".
						outputRecord = new ConsumerRecord<String,String>(inputRecord.getTopic(),Integer.parseInt(inputRecord.getPartition().getId()), inputRecord.getOffset(), "dummyKey",new String(inputRecord.getPayload()));
					}
					convertedRecords.add(outputRecord);
				}
			}
			return convertedRecords.iterator();
		} catch (Exception e) {
			throw new IWException("Error while converting record " + currentRecord + " to consumerRecord");
		}
	}


}
