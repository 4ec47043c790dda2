/*
 * Tests how StreamJobParams and StreamUtils read a job's settings for one table out of the
 * metadata database. The cases cover defaults for absent settings, the sources of append mode, the
 * checks on required command-line arguments, how extra date types and Kafka parameters are merged,
 * how restart offsets are computed, and the multiple-of-batch rule for window and sliding
 * intervals. Each case writes a source, a table and a job document through the shared test
 * support, then builds the parameters from job arguments that name the job and the table.
 */
package consumers.spark.job.util;

import com.mongodb.BasicDBObject;

import infoworks.tools.ExceptionHandling.IWException;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.TopicPartition;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import static consumers.TestSupport.insert;
import static consumers.TestSupport.jobArguments;
import static org.junit.jupiter.api.Assertions.*;

/** The settings the streaming job reads and the rules that rest on them. */
class StreamJobParamsTest {

    /** Job settings of the table, and its ingestion_configuration fields. */
    private static StreamJobParams params(String settings, String ingestion) throws Exception {
        ObjectId jobId = new ObjectId();
        ObjectId tableId = new ObjectId();
        ObjectId sourceId = new ObjectId();
        insert("sources", "{_id: {$oid: '%s'}, hive_schema: 's'}".formatted(sourceId));
        // The table links to the source by id and gets a fixed ingestion configuration into which
        // the caller's fields are spliced; hdfs_path '/tmp/t' is the base of the default target
        // path.
        insert("tables", ("{_id: {$oid: '%s'}, table: 't', source: {$oid: '%s'}, hdfs_path: '/tmp/t', columns: [],"
                + " ingestion_configuration: {hive_table_name: 't', streaming_record_type: 'DELIMITED', topic_name: 't',"
                + " number_of_secondary_partitions: 1, %s}}").formatted(tableId, sourceId, ingestion));
        // Settings are keyed by the table's hex id under configurations.tables, so they are found
        // for the table named in the arguments.
        insert("jobs", "{_id: {$oid: '%s'}, configurations: {tables: {'%s': {%s}}}}".formatted(jobId, tableId, settings));
        return new StreamJobParams(new JobArguments(jobArguments(jobId, tableId)));
    }

    @Test
    void absentSettingsTakeTheirDefaultsAndAppendModeComesFromEitherSource() throws Exception {
        // An empty settings string leaves the table's entry as {}, so every getter below falls
        // back to its default.
        StreamJobParams defaults = params("", "sync_type: 'incremental'");
        assertEquals("NULL", defaults.getCsvNullString());
        assertEquals("KAFKA", defaults.getReader());
        assertEquals(-1, defaults.getNumberOfRddPartitions());
        assertEquals(64 * 1024 * 1024, defaults.getMaxInputRecordSize());
        // The default target path is hdfs_path followed by '/cdc/orc/'.
        assertEquals("/tmp/t/cdc/orc/", defaults.getTargetPath());
        assertFalse(defaults.isAppendMode());
        // With no BOOTSTRAP_SERVERS_WITH_PORT setting, asking for the bootstrap servers throws
        // instead of returning a default.
        assertThrows(RuntimeException.class, defaults::getBootStrapServers);

        // Append mode turns on when sync_type is FULL-LOAD, when the job setting
        // INCREMENTAL_APPEND_MODE is true, or when the table's is_append_mode is true even though
        // the job setting says false.
        assertTrue(params("", "sync_type: 'FULL-LOAD'").isAppendMode());
        assertTrue(params("INCREMENTAL_APPEND_MODE: true", "sync_type: 'incremental'").isAppendMode());
        assertTrue(params("INCREMENTAL_APPEND_MODE: false", "sync_type: 'incremental', is_append_mode: true").isAppendMode());
    }

    @Test
    void aMissingOrMalformedRequiredArgumentIsNamed() {
        // These arguments omit -metaDB, and the thrown message names that flag.
        String[] noMetaDb = {"-jobId", new ObjectId().toHexString(), "-tableId", new ObjectId().toHexString(), "-metadbURI", "m"};
        assertTrue(assertThrows(IWException.class, () -> new JobArguments(noMetaDb)).getMessage().contains("-metaDB"));
        // 't1' is not a 24-hex ObjectId, so -tableId is the flag reported.
        String[] badTable = {"-jobId", new ObjectId().toHexString(), "-tableId", "t1", "-metadbURI", "m", "-metaDB", "d"};
        assertTrue(assertThrows(IWException.class, () -> new JobArguments(badTable)).getMessage().contains("-tableId"));
    }

    @Test
    void extraDateAndTimestampTypesFollowTheTwoBuiltInOnes() throws Exception {
        StreamJobParams params = params("DATE_AND_TIMESTAMP_SQL_TYPES: '93,2014, 91'", "sync_type: 'incremental'");
        // The built-in types 91 and 93 come first, followed by the comma-split setting in order. A
        // duplicate is dropped, so 93 appears once. Parts are not trimmed, so ' 91' stays separate
        // from '91'.
        assertEquals(List.of("91", "93", "2014", " 91"), params.getDateAndTimestampSqlTypes());
    }

    @Test
    void extraKafkaParamsOverrideTheFixedOnesAndMalformedEntriesAreDropped() throws Exception {
        // ADDITIONAL_KAFKA_PARAMS is a semicolon-separated list of key=value entries.
        StreamJobParams params = params("BOOTSTRAP_SERVERS_WITH_PORT: 'h:1', KAFKA_GROUP_ID: 'g1',"
                + " ADDITIONAL_KAFKA_PARAMS: 'group.id=g2; max.poll.records = 5 ;bad;a=b=c;c='", "sync_type: 'incremental'");
        Map<String, Object> kafka = StreamUtils.getKafkaParamsMap(params);
        // g2 from the extra list wins over g1 from KAFKA_GROUP_ID.
        assertEquals("g2", kafka.get("group.id"));
        // Both sides are trimmed, so ' max.poll.records = 5 ' gives the key max.poll.records with
        // the string value '5'.
        assertEquals("5", kafka.get("max.poll.records"));
        // An entry with no '=' (bad), with two '=' signs (a=b=c) or with an empty value (c=) is
        // dropped.
        assertFalse(kafka.containsKey("bad") || kafka.containsKey("a") || kafka.containsKey("c"));
        // A fixed parameter that the extra list does not name keeps its value.
        assertEquals("earliest", kafka.get("auto.offset.reset"));
    }

    @Test
    void aRestartResumesAfterTheStoredOffsetOrAtItWithUseGte() {
        // Keys are 'topic@partition'; a key with no '@' is a bare partition of the topic passed as
        // the second argument ('own').
        BasicDBObject table = new BasicDBObject(StreamingConstants.KAFKA_TOPIC_OFFSET_INFO,
                new BasicDBObject("orders@3", 41L).append("2", 7L));
        Map<TopicPartition, Long> resume = StreamUtils.getTopicOffsetMap(table, "own", "h:1", false);
        // With useGte false, each resume offset is the stored offset plus one: orders@3 at 41
        // gives 42, and own partition 2 at 7 gives 8.
        assertEquals(Map.of(new TopicPartition("orders", 3), 42L, new TopicPartition("own", 2), 8L), resume);
        // With useGte true the stored offset itself is returned, so the record at that offset is
        // read again.
        assertEquals(41L, StreamUtils.getTopicOffsetMap(table, "own", "h:1", true).get(new TopicPartition("orders", 3)));
        // A table with no offset info gives an empty map rather than an error.
        assertTrue(StreamUtils.getTopicOffsetMap(new BasicDBObject(), "own", "h:1", false).isEmpty());
    }

    @Test
    void windowAndSlidingIntervalMustBeMultiplesOfTheBatch() throws Exception {
        // The arguments are batch, window and sliding seconds; 30 and 20 are both multiples of 10.
        assertTrue(StreamUtils.isValidMicroBatch(10, 30, 20));
        // 25 is not a multiple of 10.
        assertFalse(StreamUtils.isValidMicroBatch(10, 25, 20));
        // 5 is not a multiple of 10 either, even though it divides the window.
        assertFalse(StreamUtils.isValidMicroBatch(10, 30, 5));
        // The window comes from the job setting and the sliding interval from the table's
        // streaming frequency.
        StreamJobParams params = params("SPARK_STREAM_WINDOW_DURATION_IN_SECONDS: 9",
                "sync_type: 'incremental', streaming_frequency_value_seconds: 3");
        assertEquals(9, StreamUtils.getWindowDuration(params));
        assertEquals(3, StreamUtils.getSlidingInterval(params));
    }
}
