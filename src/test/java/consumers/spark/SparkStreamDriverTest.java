/*
 * Starts the streaming driver against real Kafka, MongoDB and ZooKeeper services and checks what
 * each reader, record type and setting leaves behind: Hive tables, error rows, folders, stored
 * offsets, summary messages and notifications. metadata seeds a source, a table and a job whose
 * configuration for the table holds the broker list plus the test's settings. The driver then runs
 * on its own thread while the test polls the job summary until the expected record count appears,
 * and stopDriver ends it in finally. Each test uses its own Hive schema and topic names, so tables
 * left by earlier tests in the shared services do not collide.
 */
package consumers.spark;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import infoworks.tools.config.IWConf;
import infoworks.tools.notification.NotificationUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.Row;
import org.apache.zookeeper.ZooKeeper;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static consumers.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/** The streaming job, started as its users start it, against the local services. */
class SparkStreamDriverTest {

    @TempDir
    Path dir;

    /**
     * JUnit creates a new instance for each test, so every test gets fresh ids and stored
     * documents never clash.
     */
    private final ObjectId jobId = new ObjectId();
    private final ObjectId tableId = new ObjectId();

    /**
     * sql_type follows java.sql.Types: 4 is INTEGER, 12 VARCHAR, 8 DOUBLE and 91 DATE, and the
     * date is parsed with its format.
     */
    private static final String ORDER_COLUMNS = "[{name: 'id', sql_type: 4}, {name: 'customer', sql_type: 12},"
            + " {name: 'amount', sql_type: 8}, {name: 'order_date', sql_type: 91, format: 'yyyy-MM-dd'}]";

    /** A source with that Hive schema, the table, and the job with the table's settings. */
    private void metadata(String schema, String ingestion, String columns, String settings) throws Exception {
        ObjectId sourceId = new ObjectId();
        insert("sources", "{_id: {$oid: '%s'}, name: 'src', hive_schema: '%s'}".formatted(sourceId, schema));
        // The table's hdfs_path is dir/t, so the folders the tests check, such as t/cdc and
        // t/merged, lie under the temporary folder.
        insert("tables", ("{_id: {$oid: '%s'}, table: 't', source: {$oid: '%s'}, hdfs_path: '%s', columns: %s,"
                + " ingestion_configuration: {hive_table_name: 't', number_of_secondary_partitions: 2,"
                + " storage_format: 'orc', streaming_frequency_value_seconds: 2, %s}}")
                .formatted(tableId, sourceId, dir.resolve("t"), columns, ingestion));
        // settings is spliced in after the broker list with a leading comma, or left out when
        // empty.
        insert("jobs", ("{_id: {$oid: '%s'}, jobType: 'source_cdc', delegation_token: 'token', configurations:"
                + " {tables: {'%s': {BOOTSTRAP_SERVERS_WITH_PORT: '%s'%s}}}}")
                .formatted(jobId, tableId, services().bootstrapServers(), settings.isEmpty() ? "" : ", " + settings));
    }

    private DBObject table() throws Exception {
        return find("tables", tableId);
    }

    private List<Row> rows(String query) {
        return sql(query);
    }

    @Test
    void delimitedMessagesBecomeCdcRowsWithAuditColumnsAndBadLinesBecomeErrorRows() throws Exception {
        // The topic name has surrounding spaces and a trailing comma, yet the job reads j1_orders;
        // the year column is derived by a regex from the first four digits of order_date.
        metadata("j1", "sync_type: 'incremental', streaming_record_type: 'DELIMITED', topic_name: ' j1_orders, ',"
                + " natural_key: ['id'], source_file_properties: {column_separator: '|', column_enclosed_by: '\"',"
                + " escape_character: '\\\\\\\\', encoding: 'ISO-8859-1'}", ORDER_COLUMNS.replace("}]", "}, {name: 'year', sql_type: 4,"
                + " regex: '^(\\\\d{4})-', parent_col: 'order_date'}]"), "ADDITIONAL_STREAMING_CONFS: 'spark.task.maxFailures=4;x;a=b=c'");
        // Message 2 has a non-numeric amount and message 3 an impossible month, so only 1 and 4
        // become rows; the text NULL gives a null amount.
        send("j1_orders", 1, "1|anné|10.5|2024-01-02", "2|bo|abc|2024-01-03", "3|cy|7|2024-13-45", "4|di|NULL|2024-02-01");
        List<String> notifications = captureLog(NotificationUtil.class);
        Thread driver = startDriver(jobArguments(jobId, tableId));
        try {
            // Two processed records means both good messages are in, so the checks below can read
            // their results.
            waitFor("the batch", () -> processedRecords(jobId) == 2);
            assertEquals("4", SparkContext.getOrCreate().getConf().get("spark.task.maxFailures"));

            List<Row> rows = rows("select id, customer, amount, order_date, ziw_row_id, ziw_status_flag,"
                    + " ziw_target_end_date, ziw_active, ziw_source_start_timestamp, year from j1.cdc_t order by id");
            assertEquals(2, rows.size());
            assertEquals(1, rows.get(0).getInt(0));
            assertEquals("anné", rows.get(0).getString(1));
            assertEquals(10.5, rows.get(0).getDouble(2));
            assertEquals(Date.valueOf("2024-01-02"), rows.get(0).getDate(3));
            // With id as the only natural key, the row id is the MD5 hex of "1:##:".
            assertEquals(DigestUtils.md5Hex("1:##:"), rows.get(0).getString(4));
            assertEquals("I", rows.get(0).getString(5));
            assertEquals(Date.valueOf("9999-09-09"), rows.get(0).getDate(6));
            assertEquals("true", rows.get(0).getString(7));
            assertFalse(rows.get(0).isNullAt(8));
            assertEquals(2024, rows.get(0).getInt(9));
            assertEquals(4, rows.get(1).getInt(0));
            assertTrue(rows.get(1).isNullAt(2));

            List<Row> errors = rows("select error_record, error_message, iw_job_id from j1.t_error order by file_name");
            assertEquals(2, errors.size());
            assertEquals("2|bo|abc|2024-01-03", errors.get(0).getString(0));
            // Ordering by file_name puts message 2's error before message 3's.
            assertTrue(errors.get(0).getString(1).contains("NumberFormatException for value : abc for column : amount"));
            assertTrue(errors.get(1).getString(1).contains("Error parsing for value : 2024-13-45 for column : order_date"));
            assertEquals(jobId.toHexString(), errors.get(0).getString(2));

            assertTrue(new File(dir.toFile(), "t/cdc/orc").isDirectory());
            // Exactly one pending_cdc document is written for this table after the batch.
            assertEquals(1, db().getCollection("pending_cdc").count(new BasicDBObject("table_id", tableId)));
            DBObject table = table();
            // The four messages sit at offsets 0 to 3 of partition 0, and the stored value is 3,
            // the highest offset written.
            assertEquals(3L, ((DBObject) table.get("kafka_partition_offset_info")).get("j1_orders@0"));
            assertEquals("RUNNING", table.get("streaming_status"));
            assertTrue(((String) table.get("spark_app_id")).startsWith("local-"));
            // An incremental load leaves row_count unset; the full-load test below sees it
            // counted.
            assertNull(table.get("row_count"));
            assertEquals(1, ((List<?>) find("jobs", jobId).get("ingestion_metrics")).size());
            // local[2] is the default master of the job arguments.
            assertTrue(summary(jobId).contains("Started spark streaming in local[2] mode."));
            assertTrue(notifications.stream().anyMatch(m -> m.contains("Streaming for table t started") && m.contains("SUCCESS")));
        } finally {
            stopDriver(driver);
        }
    }

    @Test
    void ungroupedLinesKeepTheirTextIgnoreExtraColumnsAndAMessageOfTwoLinesIsOnlyAnError() throws Exception {
        metadata("j1u", "sync_type: 'incremental', streaming_record_type: 'DELIMITED', topic_name: 'j1u_orders',"
                + " source_file_properties: {column_separator: ',', column_enclosed_by: '\"', escape_character: '\\\\\\\\',"
                + " encoding: 'ISO-8859-1'}", ORDER_COLUMNS, "GROUP_KAFKA_MESSAGES: false");
        // The second message has many extra trailing fields, and the third holds two lines in one
        // message.
        send("j1u_orders", 1, "1,zoë,1,2024-01-01", "2,bo,2,2024-01-02,,,,,,,,,,,,,extra",
                "3,cy,3,2024-01-03\n4,di,4,2024-01-04");
        Thread driver = startDriver(jobArguments(jobId, tableId));
        try {
            waitFor("the batch", () -> summary(jobId).stream().anyMatch(m -> m.contains("completed and processed")));
            List<Row> rows = rows("select id, customer from j1u.cdc_t order by id");
            // Extra fields are dropped and the accented name comes through intact, while neither
            // line of the two-line message becomes a row.
            assertEquals(List.of("1:zoë", "2:bo"), rows.stream().map(r -> r.getInt(0) + ":" + r.getString(1)).toList());
            List<Row> errors = rows("select error_record, error_message from j1u.t_error");
            assertEquals(1, errors.size());
            // The two-line message yields a single error row, not one per line.
            assertTrue(errors.get(0).getString(1).contains("entire micro batch parsing failed"));
        } finally {
            stopDriver(driver);
        }
    }

    @Test
    void aFailedBatchInTheListenerLeavesItListeningForTheNextBatches() throws Exception {
        metadata("j1l", "sync_type: 'incremental', streaming_record_type: 'DELIMITED', topic_name: 'j1l_orders'",
                ORDER_COLUMNS, "MOVE_FILES_IN_LISTNER: true");
        // A plain file where the cdc folder should be makes the first batch fail to write.
        File blocker = dir.resolve("t/cdc").toFile();
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        send("j1l_orders", 1, "1,a,1,2024-01-01");
        Thread driver = startDriver(jobArguments(jobId, tableId));
        try {
            waitFor("a batch after the failed one",
                    () -> summary(jobId).stream().filter(m -> m.startsWith("Batch Started")).count() >= 2);
            assertTrue(blocker.delete());
            send("j1l_orders", 1, "2,b,2,2024-01-02");
            waitFor("the next batch", () -> processedRecords(jobId) == 1);
            // Only id 2 is stored: the failed batch's record is not written again once the blocker
            // is gone.
            assertEquals(List.of(2), rows("select id from j1l.cdc_t").stream().map(r -> r.getInt(0)).toList());
        } finally {
            stopDriver(driver);
        }
    }

    @Test
    void jsonMessagesInAppendModeAreMovedByTheListenerAndBadMessagesBecomeErrorRows() throws Exception {
        metadata("j2", "sync_type: 'full-load', streaming_record_type: 'JSON', topic_name: 'j2_events',"
                + " natural_key: ['event_id'], json_schema_breadcrumb: ['events'], json_schema: []",
                "[{name: 'event_id', sql_type: 4}, {name: 'kind', sql_type: 12},"
                        + " {name: 'at', sql_type: 93, format: 'yyyy-MM-dd HH:mm:ss'}]",
                "MOVE_FILES_IN_LISTNER: true");
        // The second event spells its key EVENT_ID and lacks at; the two further messages are not
        // JSON and empty.
        send("j2_events", 1, "{\"events\": [{\"event_id\": 1, \"kind\": \"click\", \"at\": \"2024-01-01 10:00:00\"},"
                + " {\"EVENT_ID\": 2, \"kind\": \"view\"}]}", "not json", "");
        Thread driver = startDriver(jobArguments(jobId, tableId));
        try {
            waitFor("the batch", () -> processedRecords(jobId) == 2);
            List<Row> rows = rows("select event_id, kind, at from j2.t order by event_id");
            assertEquals(2, rows.size());
            assertEquals("click", rows.get(0).getString(1));
            assertEquals(java.sql.Timestamp.valueOf("2024-01-01 10:00:00"), rows.get(0).getTimestamp(2));
            // The upper-case key still fills event_id.
            assertEquals(2, rows.get(1).getInt(0));
            List<Row> errors = rows("select error_record, error_message from j2.t_error order by file_name");
            assertEquals(2, errors.size());
            assertTrue(errors.get(0).getString(1).contains("Error while parsing json record"));
            // The empty message is reported as Null record rather than as a parse error.
            assertEquals("Null record", errors.get(1).getString(1));

            // With MOVE_FILES_IN_LISTNER the full load ends in merged/orc, no cdc folder is made,
            // and the temp folder is left empty.
            assertTrue(new File(dir.toFile(), "t/merged/orc").isDirectory());
            assertFalse(new File(dir.toFile(), "t/cdc").exists());
            assertEquals(0, new File(dir.toFile(), "t/temp").list().length);
            // A full load counts its rows into row_count and stamps last_merged_timestamp, unlike
            // the incremental test above.
            assertEquals(2L, table().get("row_count"));
            assertNotNull(table().get("last_merged_timestamp"));
        } finally {
            stopDriver(driver);
        }
    }

    @Test
    void xmlMessagesBecomeRows() throws Exception {
        // Append mode writes to j2x.t rather than to a cdc_ table.
        metadata("j2x", "sync_type: 'incremental', is_append_mode: true, streaming_record_type: 'XML',"
                + " topic_name: 'j2_readings', json_schema_breadcrumb: ['reading'], json_schema: []",
                "[{name: 'sensor', sql_type: 12}, {name: 'value', sql_type: 8}]", "");
        send("j2_readings", 1, "<reading><sensor>s1</sensor><value>20.5</value></reading>",
                "<reading><sensor>s2</sensor><value>high</value></reading>");
        Thread driver = startDriver(jobArguments(jobId, tableId));
        try {
            waitFor("the batch", () -> processedRecords(jobId) == 1);
            List<Row> rows = rows("select sensor, value from j2x.t");
            assertEquals(1, rows.size());
            assertEquals("s1", rows.get(0).getString(0));
            assertEquals(20.5, rows.get(0).getDouble(1));
            assertEquals(1, rows("select * from j2x.t_error").size());
        } finally {
            stopDriver(driver);
        }
    }

    @Test
    void aRestartResumesAfterTheStoredOffsetsOfTheTopicsMatchingThePattern() throws Exception {
        // isTopicPattern makes topic_name a regex, which matches both j3_a and j3_b.
        metadata("j3", "sync_type: 'incremental', streaming_record_type: 'DELIMITED', topic_name: 'j3_.*',"
                + " isTopicPattern: true, natural_key: ['id']", ORDER_COLUMNS, "");
        send("j3_a", 1, "1,a,1,2024-01-01", "2,a,1,2024-01-01");
        send("j3_b", 1, "3,b,1,2024-01-01");
        Thread driver = startDriver(jobArguments(jobId, tableId));
        waitFor("the first run", () -> processedRecords(jobId) == 3);
        // Stopping here and starting again below must resume from the stored offsets.
        stopDriver(driver);

        send("j3_a", 1, "4,a,1,2024-01-01");
        send("j3_b", 1, "5,b,1,2024-01-01");
        driver = startDriver(jobArguments(jobId, tableId));
        try {
            // A total of five means the restart read only the two new messages; re-reading
            // everything would push the total to eight.
            waitFor("the second run", () -> processedRecords(jobId) == 5);
            List<Row> rows = rows("select id from j3.cdc_t order by id");
            assertEquals(List.of(1, 2, 3, 4, 5), rows.stream().map(r -> r.getInt(0)).toList());
            DBObject offsets = (DBObject) table().get("kafka_partition_offset_info");
            // After the second send, j3_a holds offsets 0 to 2 and j3_b offsets 0 and 1, so the
            // stored highest offsets are 2 and 1.
            assertEquals(2L, offsets.get("j3_a@0"));
            assertEquals(1L, offsets.get("j3_b@0"));
        } finally {
            stopDriver(driver);
        }
    }

    @Test
    void receiversReadTheTopicThroughZooKeeperAndPersistTheProcessedOffsets() throws Exception {
        metadata("j4", "sync_type: 'incremental', streaming_record_type: 'DELIMITED', topic_name: 'j4_orders'",
                ORDER_COLUMNS, "USE_RECEIVER_BASED_APPROACH: true, consumer_force_from_start: 'true'");
        send("j4_orders", 1, "1,a,1,2024-01-01", "2,b,2,2024-01-02");
        Thread driver = startDriver(jobArguments(jobId, tableId));
        try {
            waitFor("the batch", () -> processedRecords(jobId) == 2);
            assertEquals(2, rows("select * from j4.cdc_t").size());
            // The no-op watcher is enough because the loop below reads the nodes directly.
            ZooKeeper zk = new ZooKeeper(services().zookeeperConnect(), 30000, event -> { });
            waitFor("the offsets", () -> {
                try {
                    for (String consumer : zk.getChildren("/consumers", false)) {
                        String node = "/consumers/" + consumer + "/offsets/j4_orders/0";
                        // Only a consumer group whose name contains the table id counts; its
                        // offset node for partition 0 must hold "1", the offset of the second
                        // message.
                        if (consumer.contains(tableId.toHexString()) && zk.exists(node, false) != null) {
                            return "1".equals(new String(zk.getData(node, false, null)));
                        }
                    }
                    return false;
                } catch (Exception e) {
                    return false;
                }
            });
            zk.close();
        } finally {
            stopDriver(driver);
        }
    }

    @Test
    void receiversWithAWindowLongerThanItsSlideWriteTheMessages() throws Exception {
        // A six-second window sliding every four seconds makes windows overlap, so a message can
        // be written more than once; hence at least two records and distinct ids.
        metadata("j4w", "sync_type: 'incremental', streaming_record_type: 'DELIMITED', topic_name: 'j4w_orders'",
                ORDER_COLUMNS, "USE_RECEIVER_BASED_APPROACH: true, consumer_force_from_start: 'true',"
                        + " SPARK_STREAM_WINDOW_DURATION_IN_SECONDS: 6, SPARK_STREAM_SLIDING_INTERVAL_IN_SECONDS: 4");
        send("j4w_orders", 1, "1,a,1,2024-01-01", "2,b,2,2024-01-02");
        Thread driver = startDriver(jobArguments(jobId, tableId));
        try {
            waitFor("the batch", () -> processedRecords(jobId) >= 2);
            assertEquals(List.of(1, 2), rows("select distinct id from j4w.cdc_t order by id").stream()
                    .map(r -> r.getInt(0)).toList());
        } finally {
            stopDriver(driver);
        }
    }

    @Test
    void mapRStreamsReaderReadsTheTopicAsTheDirectStreamDoes() throws Exception {
        // MapR_Streams selects the other reader, here fed by the same local Kafka topic.
        metadata("j5", "sync_type: 'incremental', streaming_record_type: 'DELIMITED', topic_name: 'j5_orders'",
                ORDER_COLUMNS, "READ_MESSAGES_FROM: 'MapR_Streams'");
        // Three messages over two partitions put ids 1 and 3 at offsets 0 and 1 of partition 0 and
        // id 2 at offset 0 of partition 1.
        send("j5_orders", 2, "1,a,1,2024-01-01", "2,b,2,2024-01-02", "3,c,3,2024-01-03");
        Thread driver = startDriver(jobArguments(jobId, tableId));
        try {
            waitFor("the batch", () -> processedRecords(jobId) == 3);
            assertEquals(3, rows("select * from j5.cdc_t").size());
            DBObject offsets = (DBObject) table().get("kafka_partition_offset_info");
            assertEquals(1L, offsets.get("j5_orders@0"));
            assertEquals(0L, offsets.get("j5_orders@1"));
        } finally {
            stopDriver(driver);
        }
    }

    @Test
    void aTableWithoutSyncTypeStopsWithTheStackTraceAndClusterModeReadsTheStoredConf() throws Exception {
        // The ingestion configuration has no sync_type, so the job stops right after starting and
        // main returns on this thread.
        metadata("j6", "streaming_record_type: 'DELIMITED', topic_name: 'j6'", ORDER_COLUMNS, "");
        Path conf = Files.createDirectories(dir.resolve("iw/conf")).resolve("conf.properties");
        // Cluster mode reads conf/conf.properties under iwHome, where shared_key is also set to
        // file.
        Files.writeString(conf, "metadb_uri=" + services().mongoUri() + "\nmetadb_name=" + DB_NAME
                + "\nfile_key=file\nshared_key=file\n");
        // The stored iw_conf_default document overrides shared_key, as the later assertion shows;
        // file_key exists only in the file.
        insert("configs", "{name: 'iw_conf_default', configs: {shared_key: 'stored'}}");

        SparkStreamDriver.main(jobArguments(jobId, tableId, "-clusterMode", "true", "-iwHome", dir.resolve("iw").toString()));
        // Thread.interrupted clears any interrupt status left on the test thread, so later sleeps
        // and joins are not cut short.
        Thread.interrupted();

        assertEquals("STOPPED", table().get("streaming_status"));
        // The first summary message carries the stack trace with the missing sync type as its
        // reason.
        assertTrue(summary(jobId).get(0).contains("Sync type not found in table configuration"));
        assertEquals("file", IWConf.get("file_key", null));
        assertEquals("stored", IWConf.get("shared_key", null));
    }

    @Test
    void missingArgumentsAreReportedWithoutANullPointerException() {
        // jobId is missing, so argument parsing fails, and main must report that rather than
        // throw.
        assertDoesNotThrow(() -> SparkStreamDriver.main(new String[]{"-tableId", tableId.toHexString()}));
        Thread.interrupted();
    }

    @Test
    void aFailureAfterStartSendsTheStoppedNotification() throws Exception {
        metadata("j6b", "sync_type: 'incremental', streaming_record_type: 'DELIMITED', topic_name: 'j6b'",
                ORDER_COLUMNS, "READ_MESSAGES_FROM: 'FILE'");
        List<String> notifications = captureLog(NotificationUtil.class);

        SparkStreamDriver.main(jobArguments(jobId, tableId));
        Thread.interrupted();

        assertEquals("STOPPED", table().get("streaming_status"));
        assertTrue(summary(jobId).contains("Stopped streaming context."));
        assertTrue(summary(jobId).stream().anyMatch(m -> m.contains("FILE reader type for streaming is not supported yet.")));
        assertTrue(notifications.stream().anyMatch(m -> m.contains("Streaming for table t stopped") && m.contains("FAILED")));
    }
}
