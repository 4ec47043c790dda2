/*
 * Picks the per-partition message mapper from the job's input record type. DELIMITED gets a
 * delimited mapper, JSON and XML share a semi-structured mapper, and any other non-null value
 * fails with an IWException.
 */
package consumers.spark.message.mappers;

import consumers.spark.job.util.StreamJobParams;
import consumers.spark.message.utils.SchemaUtils;

import infoworks.tools.ExceptionHandling.IWException;

public class StreamRecordMapperFactory {

  public static AbstractMessageMapper getMapper(SchemaUtils scu, StreamJobParams params) {
    String recordType = params.getInputRecordType();
    switch (recordType) {
      case "DELIMITED":
        return new DelimitedMessageMapper(scu,params);
      case "JSON":
      case "XML":
        return new SemiStructuredMessageMapper(scu,params);
      default:
        throw new IWException(recordType + "record type for streaming is not supported yet.");
    }
  }
}
