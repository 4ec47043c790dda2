/*
 * Runs a long-lived Spark Streaming consumer for one job and table. start places run between
 * Governor.tableStageDelta and the Governor.tableStageDeltaCompleted call in run's finally block,
 * and wraps any failure in IWException. run builds a SparkConf from the job params and creates a
 * streaming context with the configured batch interval. It records progress lines, the application
 * id and the RUNNING status in the metadata store, then lets the reader chosen by
 * MessageSourceFactory attach input streams before it starts the context and blocks. On failure
 * the table status becomes FAILED and the context is stopped before the error is rethrown.
 */
package consumers.spark.message.readers;

import consumers.spark.job.accumulator.OutPutAccumulator;
import consumers.spark.job.listner.Listner;
import consumers.spark.job.progress.StreamJobProgressUtil;
import consumers.spark.job.util.MetaDbUtil;
import consumers.spark.job.util.StreamJobParams;
import consumers.spark.job.util.StreamUtils;
import consumers.spark.message.utils.SchemaUtils;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.Governor;
import infoworks.tools.spark.StreamingJobStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageConsumer implements Serializable {

  private static final Logger LOG = LoggerFactory.getLogger(MessageConsumer.class);
  /**
   * Failures escaping run are already IWException, so callers receive them wrapped a second time;
   * the stack trace is printed before rethrowing.
   */
  public void start(StreamJobParams params, MetaDbUtil store) {

    try {
      Governor.tableStageDelta(params.getJobid().toHexString(),params.getTableId().toHexString());
      run(params, store);
    } catch (Exception e) {
      e.printStackTrace();
      throw new IWException(e);
    }
  }

  /**
   * Accepts all job params and starts long running spark-streaming
   * consumer.
   *
   * @param params
   */
  public void run(StreamJobParams params, MetaDbUtil store) {
    JavaStreamingContext jsc = null;
    Listner streamListner = null;
    try {
      StreamJobProgressUtil.addToJobSummary(store, params.getJobid(),
              "Started spark streaming in " + params.getSparkMaster() + " mode.", params.getTableId());
      SparkConf conf = new SparkConf().setAppName(params.getSparkAppName())
              .setMaster(params.getSparkMaster());

      // With graceful stop disabled, a JVM shutdown stops the streaming context without waiting
      // for queued batches to finish.
      conf.set("spark.streaming.stopGracefullyOnShutdown", "false");
      conf.set("spark.task.maxFailures", "1");
      conf.set("spark.driver.userClassPathFirst", "true");

      if (params.isSparkBackPressureEnabled()) {
        conf.set("spark.streaming.backpressure.enabled", "true");
      }

      // Rate and interval settings are applied only when positive; zero or a negative value leaves
      // Spark's default in place.
      if (params.getBackPressureInitialRate() > 0) {
        conf.set("spark.streaming.backpressure.initialRate", String.valueOf(params.getBackPressureInitialRate()));
      }

      if (params.getStreamBlockInterval() > 0) {
        conf.set("spark.streaming.blockInterval", params.getStreamBlockInterval() + "ms");
      }

      if (params.getStreamingReciverMaxRate() > 0) {
        conf.set("spark.streaming.receiver.maxRate", String.valueOf(params.getStreamingReciverMaxRate()));
      }

      if (params.getKafkaMaxRatePerPartition() > 0) {
        conf.set("spark.streaming.kafka.maxRatePerPartition", String.valueOf(params.getKafkaMaxRatePerPartition()));
      }

      // Extra params are semicolon-separated key=value pairs applied after the settings above, so
      // they override them. For example, "spark.ui.enabled = false;a=b=c;" sets spark.ui.enabled
      // to false after trimming. The piece "a=b=c" splits into three parts and the empty piece
      // after the trailing semicolon has one, so both are skipped.
      if (StringUtils.isNotEmpty(params.getExtraParams())) {
        String[] extraParams = params.getExtraParams().split(";");
        for (String extraParam : extraParams) {
          String[] keyValuePair = extraParam.split("=");
          if (keyValuePair.length == 2) {
            String key = keyValuePair[0];
            String value = keyValuePair[1];
            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
              conf.set(key.trim(), value.trim());
            }
          }
        }
      }

      JavaSparkContext sc = new JavaSparkContext(conf);
      jsc = new JavaStreamingContext(sc,
              Durations.seconds(params.getBatchDurationInSeconds()));
      StreamJobProgressUtil.addToJobSummary(store, params.getJobid(),
              "Spark streaming batch interval is set to " + params.getBatchDurationInSeconds() + " seconds.", params.getTableId());
      String application_id = sc.sc().applicationId();
      StreamJobProgressUtil.addToJobSummary(store, params.getJobid(),
              "Spark streaming app id " + application_id + ".", params.getTableId());

      // The id and RUNNING status are stored before any stream is wired, so a failure below still
      // finds them and overwrites the status with FAILED.
      StreamUtils.setApplicationId(store, params.getTableId(), application_id);
      StreamJobProgressUtil.setApplicationStatus(store, params.getTableId(), StreamingJobStatus.RUNNING.name());

      String outPutPath = StreamUtils.getOutPath(params.getTableObject());
      StreamUtils.getTargetPath(params.getTableObject(), params.getStorageFormat());
      SchemaUtils scu = new SchemaUtils(params);

      StreamJobProgressUtil.addToJobSummary(store, params.getJobid(), "Initiating input message handler.", params.getTableId());
      List<String> topics = getTopicNamesAsArray(params.getKafkaTopic());
      OutPutAccumulator opa = new OutPutAccumulator();
      // The accumulator is registered on the underlying SparkContext before the reader and
      // listener get it, so additions made in tasks are merged back on the driver.
      jsc.ssc().sc().register(opa, "OutPutAccumulator");
      streamListner = new Listner(store, params, opa, scu);

      AbstractMessageSource src = MessageSourceFactory.getSourceReader(params.getReader());
      // The reader returns the context to use; keeping it in jsc lets the catch block stop
      // whichever context the reader handed back.
      jsc = src.readFromSource(jsc, topics, params, scu, outPutPath, opa);
      // The listener shares the accumulator and schema helper with the reader and is attached
      // before start, so it sees the first batch.
      jsc.addStreamingListener(streamListner);
      jsc.start();
      // Blocks until the context stops; an error raised in the streaming job is rethrown here and
      // lands in the catch block.
      jsc.awaitTermination();
    }
    catch (AbstractMethodError | Exception e) {
      e.printStackTrace();
      LOG.info("In catch block of run");
      StreamJobProgressUtil.setApplicationStatus(store, params.getTableId(), StreamingJobStatus.FAILED.name());
      if (jsc != null) {
        jsc.ssc().sc().cancelAllJobs();
        // Stops the SparkContext as well, without waiting for received data to be processed.
        jsc.stop(true, false);
        StreamJobProgressUtil.addToJobSummary(store, params.getJobid(),
                "Stopped streaming context.", params.getTableId());
      }
      throw new IWException("Error while running streaming job", e);
    } finally {
      LOG.info("In finally block of run");
      if(params != null) {
        Governor.tableStageDeltaCompleted(params.getJobid().toHexString(),params.getTableId().toHexString());
      }
    }
  }

  /**
   * Splits a comma-separated topic string and strips all whitespace, including whitespace inside
   * names; for example " a, b ,,c " yields [a, b, c]. Input with no non-blank names, such as " ,
   * ", throws, and the message reports the raw input's length.
   */
  private static List<String> getTopicNamesAsArray(String kafkaTopic) {
    String[] topics = kafkaTopic.split(",");
    List<String> returnVal = new ArrayList<>();
    for (String topic : topics) {
      topic = StringUtils.deleteWhitespace(topic);
      if (StringUtils.isNotEmpty(topic))
        returnVal.add(topic);
    }
    if (returnVal.size() <= 0)
      throw new RuntimeException("Topic list seams to be empty or some typo while entering." +
              " Entered Topics are " + kafkaTopic + " of size " + kafkaTopic.length());
    return returnVal;
  }

}
