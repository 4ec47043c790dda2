/*
 * Records the outcome of each Spark Streaming micro-batch in the metadata store and makes the
 * batch's output visible in Hive. onBatchStarted writes a start line to the job summary, and
 * onBatchCompleted hands the finished batch to postJob. postJob copies and then resets the shared
 * accumulator, sums the record counts of its output entries, and, when any records were written,
 * moves files or adds pending CDC entries. It then stores metrics, row counts and offsets,
 * registers partitions on the data table and can invalidate Impala metadata. Accumulator entries
 * whose key contains "outputId" hold a DBObject with "outputId" and "RECORDS_PROCESSED" fields,
 * and an "error" key marks a failed batch.
 */
package consumers.spark.job.listner;

import com.mongodb.DBObject;

import consumers.spark.job.accumulator.OutPutAccumulator;
import consumers.spark.job.progress.StreamJobProgressUtil;
import consumers.spark.job.util.MetaDbUtil;
import consumers.spark.job.util.StreamJobParams;
import consumers.spark.message.utils.SchemaUtils;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.format.FormatConfig;
import infoworks.tools.format.FormatUtils;
import infoworks.tools.format.FormatUtilsFactory;
import infoworks.tools.hadoop.hdfs.HDFSUtils;
import infoworks.tools.hadoop.mapreduce.IWJob;
import infoworks.tools.hive.HiveUtils;
import infoworks.tools.impala.ImpalaJDBCHelper;
import infoworks.tools.impala.ImpalaMetadataUpdater;
import infoworks.tools.utils.IngestionFileSystemUtil;
import infoworks.tools.utils.MergeOnReadUtils;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.spark.streaming.scheduler.StreamingListener;
import org.apache.spark.streaming.scheduler.StreamingListenerBatchCompleted;
import org.apache.spark.streaming.scheduler.StreamingListenerBatchStarted;
import org.apache.spark.streaming.scheduler.StreamingListenerBatchSubmitted;
import org.apache.spark.streaming.scheduler.StreamingListenerOutputOperationCompleted;
import org.apache.spark.streaming.scheduler.StreamingListenerOutputOperationStarted;
import org.apache.spark.streaming.scheduler.StreamingListenerReceiverError;
import org.apache.spark.streaming.scheduler.StreamingListenerReceiverStarted;
import org.apache.spark.streaming.scheduler.StreamingListenerReceiverStopped;
import org.apache.spark.streaming.scheduler.StreamingListenerStreamingStarted;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Of all the StreamingListener callbacks, only batch started and batch completed do any work; the
 * receiver, submission, output-operation and streaming-started callbacks are empty.
 */
public class Listner implements StreamingListener, Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(Listner.class);

    /**
     * MetaDBUtil.
     */
    public MetaDbUtil store;
    public StreamJobParams params;
    /**
     * Filled during the batch; postJob reads it and resets it once per completed batch.
     */
    private OutPutAccumulator opa;
    /**
     * Supplies the output format, the Hive schema string and the partition key columns used when
     * registering tables.
     */
    private SchemaUtils scu;

    public Listner(MetaDbUtil store, StreamJobParams params, OutPutAccumulator opa,
                   SchemaUtils scu) {
        this.store = store;
        this.params = params;
        this.opa = opa;
        this.scu = scu;
    }

    @Override
    public void onBatchCompleted(StreamingListenerBatchCompleted batchCompleted) {

        // Any failure from postJob is only printed instead of propagating, so one bad batch does
        // not throw out of the listener callback and later batches are still processed.
        try {
            postJob(batchCompleted);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sums RECORDS_PROCESSED over the entries whose key contains "outputId" and ignores every
     * other key. For example, two such entries holding 40 and 60 give 100. The cast to long
     * requires each stored count to be a boxed Long.
     */
    private long getProcessedRecords(Map<String, Object> value) {

        long records = 0L;
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            String key = entry.getKey();
            if (key.contains("outputId")) {
                DBObject obj = (DBObject) entry.getValue();
                long recordsForThisJob = (long) obj.get("RECORDS_PROCESSED");
                records = records + recordsForThisJob;
            }
        }
        return records;
    }

    /**
     * Runs after a batch finishes. It computes the delay, drains the accumulator and then either
     * marks the batch failed or publishes its output. It writes one summary line in both cases.
     */
    private void postJob(StreamingListenerBatchCompleted batchCompleted) {
        try {
            // processingStartTime and processingEndTime are Scala Options, so get() throws if the
            // batch has no time. The values are epoch milliseconds that getDuration later parses
            // as numbers.
            String startTime = batchCompleted.batchInfo().processingStartTime().get().
                    toString();
            String endTime = batchCompleted.batchInfo().processingEndTime().get().toString();
            String duration = getDuration(startTime, endTime);
            String message = "Batch processing Started at : " + startTime;

            FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(scu.getOutputFormat(), FormatConfig.DEFAULT);

            Map<String, Object> accumulatorMap = new HashMap<>();
            // The values are copied before reset() so this batch's entries survive the reset, and
            // the next batch starts from an empty accumulator.
            accumulatorMap.putAll(opa.value());
            opa.reset();
            // An "error" entry marks the whole batch as Failed. File moves, metrics, offsets and
            // table registration are all skipped, but the summary is still written.
            if (accumulatorMap.containsKey("error")) {
                message = message + ", Failed";
            } else {
                long records = getProcessedRecords(accumulatorMap);
                message = message + ", completed and processed " + records + " records, Total delay" +
                        " :" + duration + " ms";
                // A batch that wrote no records skips moves, metrics, offsets and data-table
                // partitions, though the error table is still registered below.
                if (records > 0) {
                    TypeInfo typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(scu.getHiveSchemaString());
                    // Files are moved and pending CDC entries added before partitions are
                    // registered, so the Hive table points at data already in place.
                    moveAllFilesAndAddEntryToPendingCDC(accumulatorMap, store, params.getTableId());
                    LOG.info("Moved all Files and Added all entries to Pending cdc");
                    StreamJobProgressUtil.
                            addIngestionMetricsEntry(store, records, params.getJobid(), params.getTableId(), startTime, duration, endTime);
                    // In append mode, the row count and merged timestamp are updated here
                    // directly. Otherwise the batch is left to the pending CDC entries added
                    // above.
                    if (params.isAppendMode()) {
                        StreamJobProgressUtil.updateTargetRowCount(store, records, params.getJobid(), params.getTableId());
                        StreamJobProgressUtil.updateMergedTs(store, endTime, params.getTableId());
                    }
                    // Offsets come from the accumulator and are stored only when the job does not
                    // use the receiver-based approach.
                    if (!params.isReceiverBasedApproach()) {
                        StreamJobProgressUtil.storeOffset(accumulatorMap, store, params.getTableId());
                    }
                    LOG.info("Adding new Partitions");
                    String hiveTableName = params.getHiveTableName();
                    String targetPath = params.getMergePath();
                    // The table and path chosen here match the destination in moveFiles. Append
                    // mode uses the main table at the merge path; otherwise the CDC table name is
                    // used at the target path.
                    if (!params.isAppendMode()) {
                        hiveTableName = MergeOnReadUtils.getCDCTableName(params.getHiveTableName());
                        targetPath = params.getTargetPath();
                    }
                    boolean hiveTableSuccess = createCurrentView(params.getHiveSchemaName(), hiveTableName,
                            targetPath, typeInfo, scu.getPartitionKeyColumnList(), false, formatUtils,
                            params.isEncodedPartition(), params.getJobid().toHexString());
                    if (!hiveTableSuccess) {
                        throw new IWException("Error while adding partitions");
                    }
                    LOG.info("Adding new Partitions done");
                    // A failed Impala invalidation is only logged, so the batch summary is still
                    // written.
                    try {
                        invalidateMetadata(hiveTableName, params.getHiveSchemaName());
                    } catch (Exception e) {
                        LOG.info("Error while invalidating imapala cache " + ExceptionUtils.getStackTrace(e));
                    }
                } else {
                    LOG.info("Did not write any records");
                }
                // This runs for every batch without an error, including batches with zero records.
                // A failure is logged and does not fail the batch.
                boolean errorTableCreation = createErrorHiveTable(params.getHiveSchemaName(), params.
                        getHiveTableName(), params.getErrorRecordPath(), false, formatUtils);
                if (!errorTableCreation) {
                    LOG.info("Error while creating error table");
                }
            }

            StreamJobProgressUtil.addToJobSummary(store, params.getJobid(), message,
                    params.getTableId());
        } catch (Exception e) {
            // The exception is wrapped and rethrown to onBatchCompleted, which prints it rather
            // than letting it leave the listener.
            e.printStackTrace();
            throw new IWException("Error while adding summary to mongo ", e);
        }

    }

    /**
     * Registers tableName + "_error" at the error record path with the fixed error schema,
     * partitioned by iw_job_id for the current job. Any exception is printed and reported as
     * false.
     */
    private boolean createErrorHiveTable(String hiveSchemaName, String tableName,
                                         String errorRecordPath, boolean dropAndCreate, FormatUtils fu) {
        boolean status = false;
        try {
            List<String> errorPartitionCols = new ArrayList<>();
            errorPartitionCols.add("iw_job_id");
            TypeInfo errorTableHiveSchema = FormatUtils.getErrorTypeInfo();
            status = HiveUtils.createHiveTable(hiveSchemaName, tableName + "_error",
                    errorRecordPath, errorTableHiveSchema, errorPartitionCols,
                    params.getJobid().toHexString(), IWJob.JOB_TYPE.CRAWL.name(),
                    dropAndCreate, fu.getFormatName(), false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Does nothing unless Impala support is enabled. Otherwise it invalidates the Impala metadata
     * for the one given table through a helper built for this job.
     */
    public void invalidateMetadata(String dataLakeTableName, String dataLakeSchema) {
        if (params.isImplaSupport()) {
            LOG.debug(String.format("Invalidating Metadata for tables: %s of dataLakeSchema: %s with jobType: kafka ingestion", dataLakeTableName, dataLakeSchema));
            List<String> dataLakeTableNames = new ArrayList<>();
            dataLakeTableNames.add(dataLakeTableName);
            ImpalaJDBCHelper impalaJDBCHelper = HiveUtils.buildImpalaJDBCHelper(dataLakeSchema, params.getJobid().toHexString(), "CDC");
            ImpalaMetadataUpdater impalaMetadataUpdater = new ImpalaMetadataUpdater(impalaJDBCHelper, "fullLoad");
            impalaMetadataUpdater.invalidateMetadata(dataLakeTableNames);
        } else {
            LOG.debug("No invalidation needed.");
        }
    }

    /**
     * For each output entry in the batch, it can move that output's files and, outside append
     * mode, queue the output id as a pending CDC entry. currentJobId tracks the entry being
     * handled, so the rethrown message names the output that failed.
     */
    private void moveAllFilesAndAddEntryToPendingCDC(Map<String, Object> value, MetaDbUtil store,
                                                     ObjectId tableId) {
        String currentJobId = null;
        try {
            for (Map.Entry<String, Object> entry : value.entrySet()) {
                String key = entry.getKey();
                if (key.contains("outputId")) {
                    DBObject obj = (DBObject) entry.getValue();
                    String dummyJobId = (String) obj.get("outputId");
                    currentJobId = dummyJobId;
                    if (params.isMoveFilesInListner()) {
                        LOG.info("Moving files in listner");
                        moveFiles(dummyJobId);
                        LOG.info("Moved all files");
                    }
                    if (!params.isAppendMode()) {
                        LOG.info("Adding entry to Pending cdc for jobId " + dummyJobId);
                        // The output id must be a valid ObjectId hex string, or the ObjectId
                        // constructor throws and the whole batch fails.
                        StreamJobProgressUtil.addEntryToPendingCDC(store, new ObjectId(dummyJobId), tableId);
                        LOG.info("Added all entries to Pending cdc");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new IWException("Erro while moving files and adding entry to pending cdc from jobid " + currentJobId + " : reason : " +
                    ExceptionUtils.getStackTrace(e));
        }

    }

    /**
     * Returns the end time minus the start time as a string. For example, start "1000" and end
     * "1750" give "750". A non-numeric input throws NumberFormatException.
     */
    private String getDuration(String startTime, String endTime) {

        Long st = Long.parseLong(startTime);
        Long end = Long.parseLong(endTime);
        return String.valueOf(end - st);
    }

    @Override
    public void onReceiverStarted(StreamingListenerReceiverStarted receiverStarted) {

    }

    @Override
    public void onReceiverError(StreamingListenerReceiverError receiverError) {

    }

    @Override
    public void onReceiverStopped(StreamingListenerReceiverStopped receiverStopped) {

    }

    /**
     * Creates the table location first so the Hive table has an existing directory. Only an
     * IOException is caught and turned into false; any other exception reaches postJob.
     */
    private boolean createCurrentView(String schemaName, String tableName, String hivePath,
                                      TypeInfo hiveSchema, List<String> partitionCols, boolean dropAndCreate,
                                      FormatUtils fu, boolean isEncodePartition, String jobId) {
        boolean status = false;
        try {
            HDFSUtils.mkdirs(hivePath);
            status = HiveUtils.createHiveTable(schemaName, tableName, hivePath, hiveSchema, partitionCols,
                    jobId, IWJob.JOB_TYPE.CRAWL.name(),
                    dropAndCreate, fu.getFormatName(), isEncodePartition, false);
        } catch (IOException ex) {
            ex.printStackTrace();
            LOG.error("Error during lake hive table creation \n " + ExceptionUtils.getStackTrace(ex));
        }
        return status;
    }

    /**
     * The source is the configured output path followed directly by the output id and "/", so the
     * output path must supply any separator. The files are merged recursively into the merge path
     * in append mode, or into the target path otherwise.
     */
    private void moveFiles(String dummyJobId) throws IOException {

        String srcPath = params.getOutPath() +
                dummyJobId + "/";

        String targetPath = params.getTargetPath();

        if (params.isAppendMode()) {
            targetPath = params.getMergePath();
        }
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(srcPath);
        LOG.info("wrote record to path " + srcPath + " moving files to target " + targetPath);
        HDFSUtils.recusriveDirMerge(new Path(srcPath), new Path(targetPath),
                fs, new ObjectId(dummyJobId) + "_", dummyJobId, IWJob.JOB_TYPE.CRAWL.name());
    }

    @Override
    public void onBatchSubmitted(StreamingListenerBatchSubmitted batchSubmitted) {


    }

    @Override
    public void onBatchStarted(StreamingListenerBatchStarted batchStarted) {
        try {
            // The start time is epoch milliseconds. It is turned into a Timestamp only to make the
            // summary line readable.
            String ms = batchStarted.batchInfo().processingStartTime().get().toString();
            Timestamp ts = new Timestamp(Long.parseLong(ms));
            String message = "Batch Started at:" + ts.toString() + " ms";
            StreamJobProgressUtil.addToJobSummary(store, params.getJobid(), message,
                    params.getTableId());
            LOG.info(message);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike onBatchCompleted, a failure to write the start summary is rethrown out of
            // this callback.
            throw new IWException("Error while adding summary to mongo ", e);
        }

    }

    @Override
    public void onOutputOperationCompleted(StreamingListenerOutputOperationCompleted completed) {

    }

    @Override
    public void onOutputOperationStarted(StreamingListenerOutputOperationStarted started) {

    }

    @Override
    public void onStreamingStarted(StreamingListenerStreamingStarted streamingStarted) {


    }

}
