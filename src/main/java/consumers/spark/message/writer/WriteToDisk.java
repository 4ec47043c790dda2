/*
 * Runs a per-partition file writer over each batch of keyed Kafka records. call hands every
 * partition of the pair RDD to a WriteToFile built from the same schema, output path, accumulator
 * and job parameters. Any failure is printed, recorded in the accumulator as an error map, and
 * rethrown wrapped in IWException.
 */
package consumers.spark.message.writer;

import consumers.spark.job.accumulator.OutPutAccumulator;
import consumers.spark.job.util.StreamJobParams;
import consumers.spark.message.utils.SchemaUtils;

import infoworks.tools.ExceptionHandling.IWException;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.function.VoidFunction;

public class WriteToDisk implements VoidFunction<JavaPairRDD<Integer,ConsumerRecord<String,byte[]>>> {
	protected SchemaUtils scu;
	protected String outpath;
	protected OutPutAccumulator opa;
	protected StreamJobParams params;
	
	public WriteToDisk(SchemaUtils scu, String outPutPath, OutPutAccumulator opa,StreamJobParams params) {
		this.scu  = scu;
		this.outpath = outPutPath;
		this.opa = opa;
		this.params = params;
	}

	@Override
	public void call(JavaPairRDD<Integer,ConsumerRecord<String,byte[]>> iteratableRecords) {
		try{
				iteratableRecords.foreachPartition(new WriteToFile(scu, outpath,opa,params));
		}catch (Exception e) {
			e.printStackTrace();
			// The error entry is added before rethrowing, so the accumulator records the failure
			// even though the exception then leaves call.
			Map<String,Object> errorMap = new HashMap<String, Object>();
			errorMap.put("error", true);
			opa.add(errorMap);
			throw new IWException("Error while Processing message ", e);
		}
	}
}
