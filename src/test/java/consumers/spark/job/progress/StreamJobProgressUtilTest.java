/*
 * Checks that storing a micro-batch's offsets into a table's metadata keeps, for each
 * topic@partition key, the highest of the stored value and every output's value, and that reading
 * them back for a restart gives one past each. The test inserts a table document, builds the
 * metadata store from job arguments that name it, stores the batch, and then reads the document
 * back through StreamUtils.
 */
package consumers.spark.job.progress;

import com.mongodb.BasicDBObject;

import consumers.spark.job.util.JobArguments;
import consumers.spark.job.util.MetaDbUtil;
import consumers.spark.job.util.StreamUtils;

import java.util.Map;

import org.apache.kafka.common.TopicPartition;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import static consumers.TestSupport.insert;
import static consumers.TestSupport.jobArguments;
import static org.junit.jupiter.api.Assertions.assertEquals;

class StreamJobProgressUtilTest {

    @Test
    void storedOffsetsKeepTheHighestWrittenPerPartitionAndTheNextStartResumesAfterThem() throws Exception {
        ObjectId tableId = new ObjectId();
        // The stored offsets use extended JSON $numberLong so they read back as longs; a@0 starts
        // above the batch's 5 and a@1 starts below it.
        insert("tables", "{_id: {$oid: '%s'}, kafka_partition_offset_info: {'a@0': {$numberLong: '9'}, 'a@1': {$numberLong: '2'}}}"
                .formatted(tableId));
        MetaDbUtil store = new MetaDbUtil(new JobArguments(jobArguments(new ObjectId(), tableId)));
        // Two outputs share a@1 (4 and 7) and only the second names b@0; RECORDS_PROCESSED and
        // outputId sit in the same objects but must not come back as partitions.
        Map<String, Object> batch = Map.of(
                "outputId1", new BasicDBObject("a@0", 5L).append("a@1", 4L).append("RECORDS_PROCESSED", 2L).append("outputId", "1"),
                "outputId2", new BasicDBObject("a@1", 7L).append("b@0", 3L).append("RECORDS_PROCESSED", 2L).append("outputId", "2"));

        StreamJobProgressUtil.storeOffset(batch, store, tableId);

        // Expected values trace as a@0 max(9,5)=9 then +1 = 10, a@1 max(2,4,7)=7 then +1 = 8, and
        // b@0 3+1 = 4.
        assertEquals(Map.of(new TopicPartition("a", 0), 10L, new TopicPartition("a", 1), 8L, new TopicPartition("b", 0), 4L),
                StreamUtils.getTopicOffsetMap(store.getObjectById("tables", tableId), "a", "h:1", false));
    }
}
