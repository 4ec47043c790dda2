/*
 * Wires Kafka input into the write pipeline of a Spark streaming context. readFromSource first
 * checks the window and slide against the batch interval. It then either hands off to the
 * receiver-based path or creates a kafka010 direct stream, subscribed by topic list or by regex,
 * that starts from stored offsets when any exist. Both paths turn each partition into (Integer,
 * ConsumerRecord) pairs through the mapper from StreamRecordMapperFactory, optionally repartition,
 * and write every batch with WriteToDisk, which shares the OutPutAccumulator. Only operations are
 * registered here: nothing calls start on the context.
 */
package consumers.spark.message.readers;

import consumer.kafka.MessageAndMetadata;
import consumer.kafka.ProcessedOffsetManager;
import consumer.kafka.ReceiverLauncher;

import consumers.spark.job.accumulator.OutPutAccumulator;
import consumers.spark.job.util.StreamJobParams;
import consumers.spark.job.util.StreamUtils;
import consumers.spark.message.handlers.ReciverBasedMessageHandler;
import consumers.spark.message.mappers.AbstractMessageMapper;
import consumers.spark.message.mappers.ConvertToConsumerRecord;
import consumers.spark.message.mappers.StreamRecordMapperFactory;
import consumers.spark.message.utils.SchemaUtils;
import consumers.spark.message.writer.WriteToDisk;

import infoworks.tools.ExceptionHandling.IWException;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.spark.storage.StorageLevel;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaPairDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaMessageReader extends AbstractMessageSource implements Serializable{

  private static final Logger LOG = LoggerFactory.getLogger(KafkaMessageReader.class);

  @Override
  public JavaStreamingContext readFromSource(JavaStreamingContext jsc, List<String> topics,
                                      StreamJobParams params, SchemaUtils scu, String outPutPath
                                      , OutPutAccumulator opa) {
    JavaPairDStream<Integer, ConsumerRecord<String, byte[]>> parsedStream = null;
    JavaPairDStream<Integer, ConsumerRecord<String, byte[]>> groupOfParsedStream;
    JavaInputDStream<ConsumerRecord<String, byte[]>> stream;

    try {
      // Both values are validated as multiples of the batch duration. On the direct path they are
      // only validated; only the receiver path actually windows the stream.
      int windowDuration = StreamUtils.getWindowDuration(params);
      int slidingInterval = StreamUtils.getSlidingInterval(params);
      int rddPartitions = params.getNumberOfRddPartitions();

      if (!StreamUtils.isValidMicroBatch(params
          .getBatchDurationInSeconds(), windowDuration, slidingInterval)) {
        throw new IWException("Window duration and sliding interval should be multiples of batch" +
            " interval i.e " + params.getBatchDurationInSeconds());
      }

      // The receiver path returns early, so the Kafka parameter map and the stored-offset lookup
      // below run only for direct streams.
      if (params.isReceiverBasedApproach()) {
        return runReciverBasedApproach(params, jsc, outPutPath, scu, opa, windowDuration
            , slidingInterval, rddPartitions);
      }

      Map<String, Object> kafkaParams =
          StreamUtils.getKafkaParamsMap(params);

      // Per-partition start offsets looked up for this table and topic. An empty map selects the
      // overloads without offsets, leaving the start position to the consumer settings in
      // kafkaParams.
      Map<TopicPartition, Long> topicInfo = StreamUtils.getTopicOffsetMap(params.getTableObject(), params
          .getKafkaTopic(), params.getBootStrapServers(), params.isUseGte());
      LOG.info("Subscribing to topics " + topics);
      if (topicInfo.size() > 0)
        LOG.info("Starting from last checkpoint " + topicInfo);
      else
        LOG.info("Starting from earliest of each topic partition");

      // In regex mode the configured topic string is compiled as the pattern, and the topics list
      // is used only for logging.
      if (params.isTopicRegex()) {
        Pattern p = Pattern.compile(params.getKafkaTopic());
        if (topicInfo.size() > 0)
          stream =
              KafkaUtils.createDirectStream(jsc, LocationStrategies.PreferConsistent(),
                  ConsumerStrategies.<String, byte[]>SubscribePattern(p, kafkaParams, topicInfo)
              );
        else
          stream =
              KafkaUtils.createDirectStream(jsc, LocationStrategies.PreferConsistent(),
                  ConsumerStrategies.<String, byte[]>SubscribePattern(p, kafkaParams));
      } else {
        if (topicInfo.size() > 0)
          stream =
              KafkaUtils.createDirectStream(jsc, LocationStrategies.PreferConsistent(),
                  ConsumerStrategies.<String, byte[]>Subscribe(topics, kafkaParams, topicInfo));
        else
          stream =
              KafkaUtils.createDirectStream(jsc, LocationStrategies.PreferConsistent(),
                  ConsumerStrategies.<String, byte[]>Subscribe(topics, kafkaParams));
      }

      AbstractMessageMapper asm = StreamRecordMapperFactory.getMapper(scu,params);

      // A raw cast is used because mapPartitionsToPair is declared on JavaDStream. The mapper runs
      // once per partition and emits the keyed records that WriteToDisk consumes.
      parsedStream = ((JavaDStream) stream).mapPartitionsToPair(asm);

      // A zero or negative rddPartitions writes batches as produced. Otherwise each batch is
      // reshuffled into that many partitions before writing.
      if(rddPartitions <= 0)
        parsedStream.foreachRDD(new WriteToDisk(scu,outPutPath,opa,params));

      else {
        groupOfParsedStream = parsedStream.repartition(rddPartitions);
        groupOfParsedStream.foreachRDD(new WriteToDisk(scu,outPutPath,opa,params));
      }
      // The same context that was passed in, now carrying the registered output operations.
      return jsc;
    } catch (Exception e) {
      // Validation, offset lookup and stream-creation failures are all rethrown with this message,
      // the original kept as the cause.
      throw new IWException("Error while getting streams from kafka", e);
    }
  }

  /**
   * Receiver-based alternative. Offsets are handled by the receiver library's
   * ProcessedOffsetManager instead of subscription start offsets.
   */
  private static JavaStreamingContext runReciverBasedApproach(StreamJobParams params, JavaStreamingContext jsc, String outPutPath,
                                                              SchemaUtils scu, OutPutAccumulator opa, int windowDuration, int slidingInterval, int rddPartitions) {

    try {
      JavaPairDStream<Integer, Iterable<Long>> partitonOffset;
      JavaDStream<ConsumerRecord<String, String>> messages;
      JavaPairDStream<Integer, ConsumerRecord<String, byte[]>> groupOfParsedStream;
      JavaPairDStream<Integer, ConsumerRecord<String, byte[]>> parsedStream;
      Properties props = StreamUtils.getProperties(params);

      ReciverBasedMessageHandler im = new ReciverBasedMessageHandler();
      // Launches the configured number of receivers with MEMORY_ONLY storage, then windows their
      // output by the window and slide durations in seconds.
      JavaDStream<MessageAndMetadata<byte[]>> unionStreams = ReceiverLauncher.
          launch(jsc, props, params.getNumberOfReceivers(), StorageLevel.MEMORY_ONLY(), im).
          window(Durations.seconds(windowDuration),
              Durations.seconds(slidingInterval));

      // Converts receiver messages into ConsumerRecord form, so the same mapper types as on the
      // direct path can parse them.
      messages = unionStreams.mapPartitions(new ConvertToConsumerRecord());

      AbstractMessageMapper asm = StreamRecordMapperFactory.getMapper(scu,params);

      parsedStream = messages.mapPartitionsToPair(asm);

      // Same partitioning rule as the direct path, with the write registered once on whichever
      // stream results.
      if (rddPartitions <= 0) {
        groupOfParsedStream = parsedStream;
      } else {
        groupOfParsedStream = parsedStream.repartition(rddPartitions);
      }
      groupOfParsedStream.foreachRDD(new WriteToDisk(scu,outPutPath,opa,params));

      // unionStreams is already windowed, so the offsets cover the same window as the data and
      // the persisted offsets line up with what was written.
      partitonOffset = ProcessedOffsetManager.getPartitionOffset(unionStreams, props);

      // The accumulator is read here, once, while the pipeline is built. An "error" key already
      // present at that moment stops offset persistence from being registered.
      if(!opa.value().containsKey("error"))
        ProcessedOffsetManager.persists(partitonOffset, props);

      return jsc;
    } catch (Exception e){
      throw new IWException("Error while reading messages from reciver ",e);
    }
  }

}
