/*
 * Writes a streaming job's progress into the metadata store through MetaDbUtil. Each method makes
 * one update on the tables or jobs collection, or one insert into pending_cdc. Table-side calls
 * change fields of the document with the table's _id, and job-side calls push entries onto arrays
 * of the job document. storeOffset reads the table's stored offsets first and then writes the
 * merged map back. No method keeps state of its own.
 */
package consumers.spark.job.progress;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import consumers.spark.job.util.MetaDbUtil;
import consumers.spark.job.util.StreamUtils;

import java.util.Date;
import java.util.Map;

import org.bson.types.ObjectId;

import static consumers.spark.job.util.StreamingConstants.DUMMY_JOB_ID;
import static consumers.spark.job.util.StreamingConstants.KAFKA_TOPIC_OFFSET_INFO;

/**
 * Progress of a streaming job in the metadata store: the table's streaming_status, row_count,
 * last_merged_timestamp and kafka_partition_offset_info; the job's summary and ingestion_metrics
 * lists; one pending_cdc document per written output id.
 */
public class StreamJobProgressUtil {

    public static void setApplicationStatus(MetaDbUtil store, ObjectId tableId, String status) {
        // A $set, so only streaming_status changes and the rest of the table document is kept.
        store.set("tables", new BasicDBObject("streaming_status", status), tableId);
    }

    public static void addToJobSummary(MetaDbUtil store, ObjectId jobId, String message, ObjectId tableId) {
        DBObject entry = new BasicDBObject("message", message).append("time", new Date()).append("table_id", tableId);
        // $push appends to summary and creates the array on the first entry; the time recorded is
        // the moment of this call.
        store.update("jobs", jobId, new BasicDBObject("$push", new BasicDBObject("summary", entry)));
    }

    /** Start and end are epoch milliseconds, the duration in milliseconds. */
    public static void addIngestionMetricsEntry(MetaDbUtil store, long records, ObjectId jobId, ObjectId tableId,
                                                String startTime, String duration, String endTime) {
        // Long.parseLong throws NumberFormatException on a non-numeric start, duration or end,
        // before anything is written.
        DBObject entry = new BasicDBObject("table_id", tableId).append("records", records)
                .append("start_time", new Date(Long.parseLong(startTime))).append("duration_ms", Long.parseLong(duration))
                .append("end_time", new Date(Long.parseLong(endTime)));
        store.update("jobs", jobId, new BasicDBObject("$push", new BasicDBObject("ingestion_metrics", entry)));
    }

    public static void updateTargetRowCount(MetaDbUtil store, long records, ObjectId jobId, ObjectId tableId) {
        // $inc adds the batch's records to row_count and creates the field with that value when it
        // is missing.
        store.update("tables", tableId, new BasicDBObject("$inc", new BasicDBObject("row_count", records)));
    }

    public static void updateMergedTs(MetaDbUtil store, String endTime, ObjectId tableId) {
        // The end time in epoch milliseconds becomes a Date, replacing any earlier value.
        store.set("tables", new BasicDBObject("last_merged_timestamp", new Date(Long.parseLong(endTime))), tableId);
    }

    /**
     * Keeps, per "topic@partition" key of the batch's outputs, the highest offset written, merged
     * with the offsets the table already holds.
     */
    public static void storeOffset(Map<String, Object> accumulatorMap, MetaDbUtil store, ObjectId tableId) {
        DBObject offsets = StreamUtils.getTopicOffsetFromMongo(store, tableId);
        for (Map.Entry<String, Object> entry : accumulatorMap.entrySet()) {
            // Only accumulator entries whose key contains DUMMY_JOB_ID hold per-output offset
            // documents; all other entries are skipped.
            if (entry.getKey().contains(DUMMY_JOB_ID)) {
                DBObject outputInfo = (DBObject) entry.getValue();
                for (String key : outputInfo.keySet()) {
                    // Keys without "@" in an output document are not topic offsets and are left
                    // out.
                    if (key.contains("@")) {
                        long offset = ((Number) outputInfo.get(key)).longValue();
                        Object stored = offsets.get(key);
                        // A lower or equal offset never replaces the stored one: with j@0=5 stored
                        // and j@0=3 in the batch, 5 stays, while a new key j@1=7 is added.
                        if (stored == null || ((Number) stored).longValue() < offset) {
                            offsets.put(key, offset);
                        }
                    }
                }
            }
        }
        // The whole merged map is $set back, so stored keys that the batch did not mention
        // survive.
        store.set("tables", new BasicDBObject(KAFKA_TOPIC_OFFSET_INFO, offsets), tableId);
    }

    public static void addEntryToPendingCDC(MetaDbUtil store, ObjectId outputId, ObjectId tableId) {
        store.insert("pending_cdc", new BasicDBObject("output_id", outputId).append("table_id", tableId)
                .append("created_at", new Date()));
    }
}
