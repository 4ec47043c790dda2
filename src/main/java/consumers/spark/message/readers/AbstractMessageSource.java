/*
 * Common contract for streaming sources. An implementation registers its read, parse and write
 * steps on the supplied JavaStreamingContext and returns the context. It is Serializable because
 * objects referenced by Spark tasks must be.
 */
package consumers.spark.message.readers;

import consumers.spark.job.accumulator.OutPutAccumulator;
import consumers.spark.job.util.StreamJobParams;
import consumers.spark.message.utils.SchemaUtils;

import java.io.Serializable;
import java.util.List;

import org.apache.spark.streaming.api.java.JavaStreamingContext;

public abstract class AbstractMessageSource implements Serializable{

  public abstract JavaStreamingContext readFromSource(JavaStreamingContext jsc,
                                               List<String> topics, StreamJobParams params,
                                               SchemaUtils scu, String outputPath, OutPutAccumulator opa);
}
