/*
 * Wires MapR Streams input into the same parse-and-write pipeline as the Kafka reader, using the
 * kafka09 direct-stream API and with no receiver-based option. readFromSource checks the window
 * and slide against the batch interval and looks up stored start offsets. It subscribes by topic
 * list or regex, maps each partition through the mapper from StreamRecordMapperFactory, optionally
 * repartitions, and registers WriteToDisk on every batch. The context is returned without being
 * started.
 */
package consumers.spark.message.readers;

import consumers.spark.job.accumulator.OutPutAccumulator;
import consumers.spark.job.util.StreamJobParams;
import consumers.spark.job.util.StreamUtils;
import consumers.spark.message.mappers.AbstractMessageMapper;
import consumers.spark.message.mappers.StreamRecordMapperFactory;
import consumers.spark.message.utils.SchemaUtils;
import consumers.spark.message.writer.WriteToDisk;

import infoworks.tools.ExceptionHandling.IWException;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaPairDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka09.ConsumerStrategies;
import org.apache.spark.streaming.kafka09.KafkaUtils;
import org.apache.spark.streaming.kafka09.LocationStrategies;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapRStreamsMessageReader extends AbstractMessageSource implements Serializable{

  private static final Logger LOG = LoggerFactory.getLogger(MapRStreamsMessageReader.class);

  @Override
  public JavaStreamingContext readFromSource(JavaStreamingContext jsc, List<String> topics,
                                             StreamJobParams params, SchemaUtils scu
                                             , String outPutPath, OutPutAccumulator opa) {

    JavaPairDStream<Integer, ConsumerRecord<String, byte[]>> parsedStream = null;
    JavaPairDStream<Integer, ConsumerRecord<String, byte[]>> groupOfParsedStream;
    JavaInputDStream<ConsumerRecord<String, byte[]>> stream = null;
    AbstractMessageMapper asm;
    try {
      // Window and slide are only validated here against the batch duration; the stream itself is
      // not windowed.
      int windowDuration = StreamUtils.getWindowDuration(params);
      int slidingInterval = StreamUtils.getSlidingInterval(params);
      int rddPartitions = params.getNumberOfRddPartitions();

      if (!StreamUtils.isValidMicroBatch(params
          .getBatchDurationInSeconds(), windowDuration, slidingInterval)) {

        throw new IWException("Window duration and sliding interval should be multiples " +
            "of batch interval i.e " + params.getBatchDurationInSeconds());
      }

      Map<String, Object> kafkaParams = StreamUtils.getKafkaParamsMap(params);

      // Start offsets come from the same lookup the Kafka reader uses. An empty result selects the
      // subscription overloads without offsets.
      Map<TopicPartition, Long> topicInfo = StreamUtils.getTopicOffsetMap(params.getTableObject(), params
          .getKafkaTopic(), params.getBootStrapServers(), params.isUseGte());
      LOG.info("Subscribing to topics " + topics);
      if (topicInfo.size() > 0)
        LOG.info("Starting from last checkpoint " + topicInfo);
      else
        LOG.info("Starting from earliest of each topic partition");

      // With regex enabled, the configured topic string is the pattern and the topics list serves
      // only the log line.
      if (params.isTopicRegex()) {
        Pattern p = Pattern.compile(params.getKafkaTopic());
        if (topicInfo.size() > 0)
          stream = KafkaUtils.createDirectStream(jsc, LocationStrategies.PreferConsistent(),
              ConsumerStrategies.<String, byte[]>SubscribePattern(p, kafkaParams, topicInfo));
        else
          stream = KafkaUtils.createDirectStream(jsc, LocationStrategies.PreferConsistent(),
              ConsumerStrategies.<String, byte[]>SubscribePattern(p, kafkaParams));
      } else {
        if (topicInfo.size() > 0)
          stream = KafkaUtils.createDirectStream(jsc, LocationStrategies.PreferConsistent(),
              ConsumerStrategies.<String, byte[]>Subscribe(topics, kafkaParams, topicInfo));
        else
          stream = KafkaUtils.createDirectStream(jsc, LocationStrategies.PreferConsistent(),
              ConsumerStrategies.<String, byte[]>Subscribe(topics, kafkaParams));
      }

      asm = StreamRecordMapperFactory.getMapper(scu, params);

      // The input stream is cast to a raw JavaDStream so mapPartitionsToPair can be applied. Each
      // partition becomes (Integer, ConsumerRecord) pairs.
      parsedStream = ((JavaDStream) stream).mapPartitionsToPair(asm);

      // A zero or negative rddPartitions writes batches as produced. Otherwise they are
      // repartitioned first.
      if(rddPartitions <= 0 )
        parsedStream.foreachRDD(new WriteToDisk(scu,outPutPath,opa,params));

      else {
        groupOfParsedStream = parsedStream.repartition(rddPartitions);
        groupOfParsedStream.foreachRDD(new WriteToDisk(scu,outPutPath,opa,params));
      }
      // The same context that was passed in, with the output operations registered on it.
      return jsc;
    } catch (Exception e) {
      // Any failure while building the pipeline is rethrown under this message, the original kept
      // as the cause.
      throw new IWException("Error while getting direct streams from MapR Streams", e);
    }

  }

}
