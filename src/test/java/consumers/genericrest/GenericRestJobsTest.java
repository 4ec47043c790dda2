/*
 * Runs the REST ingestion and merge programs end to end against an in-process HTTP server, whose
 * pages and required Authorization headers each test fills in before starting a driver. config
 * writes the source and table document the drivers read from a file, splicing in the connection,
 * data format, ingestion and crawl fragments. Results are read back through Hive-style SQL or
 * directly from the ORC folders under the temporary directory. serve and stop give each test a
 * fresh server on a free port, while one Spark session is shared across the class and stopped
 * after the last test.
 */
package consumers.genericrest;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static consumers.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/** The REST and merge programs, started as their users start them, against a REST source served here. */
class GenericRestJobsTest {

    @TempDir
    Path dir;

    private HttpServer server;
    private String base;
    /** Path and query to answer; anything else answers 404. */
    private final Map<String, String> pages = new HashMap<>();
    /** Path to the Authorization header it requires; without it the answer is 401. */
    private final Map<String, String> required = new HashMap<>();

    /** An answer's start: {"data": [the users]; the caller closes it. */
    private static String users(int... ids) {
        StringBuilder users = new StringBuilder();
        for (int id : ids) {
            // Even ids get country SE and odd ids US. For example, users(1, 2) yields two records,
            // US then SE, with the array closed but the outer object left open, so callers can add
            // a next link or just "}".
            users.append(users.length() > 0 ? "," : "").append("{\"id\": %d, \"name\": \"u%d\", \"country\": \"%s\"}"
                    .formatted(id, id, id % 2 == 0 ? "SE" : "US"));
        }
        return "{\"data\": [" + users + "]";
    }

    @BeforeEach
    void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Pages are looked up by path plus query, so /paged?page=1 and /paged?page=2 are
            // separate entries.
            String key = exchange.getRequestURI().toString();
            String body = pages.get(key);
            int status = body == null ? 404 : 200;
            // Authorization is checked on the path alone, so every query of a guarded path needs
            // the header, and a wrong header gives 401 even where no page exists.
            String auth = required.get(exchange.getRequestURI().getPath());
            if (auth != null && !auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = "denied";
            }
            byte[] bytes = (body == null ? "no such page" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Port 0 above lets the system pick a free port, and base is built from the port actually
        // bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @AfterAll
    static void stopSpark() {
        // Stops the session shared by every test of the class, only after the last one.
        SparkSession.builder().getOrCreate().stop();
    }

    /** A config file for the drivers: table "users" of schema "rest" under dir/users. */
    private String config(String connection, String sourceFormat, String ingestion, String crawl) throws Exception {
        // Written in the relaxed syntax com.mongodb.util.JSON parses, with unquoted keys and
        // single quotes. The ingestion fragment sits before rest_crawl_configuration and must end
        // with a comma, while the crawl fragment supplies that object's last fields. sql_type 4
        // and 12 are the java.sql.Types codes for INTEGER and VARCHAR.
        String json = ("{source: {_id: {$oid: '%s'}, hive_schema: 'rest', hdfs_path: '%s', source_data_format: '%s',"
                + " connection: %s}, table: {_id: {$oid: '%s'}, hdfs_path: '%s', tableJsonStrng: \"{columns: ["
                + "{name: 'id', sql_type: 4}, {name: 'name', sql_type: 12}, {name: 'country', sql_type: 12}]}\","
                + " ingestion_configuration: {hive_table_name: 'users', storage_format: 'orc', natural_key: ['id'],"
                + " json_schema: [], %s rest_crawl_configuration: {request_headers: [], request_params: [], %s}}}}")
                .formatted(new ObjectId(), dir, sourceFormat, connection, new ObjectId(), dir.resolve("users"), ingestion, crawl);
        Path file = dir.resolve("config.json");
        // Parsing and serializing again turns the relaxed text into standard JSON in the file the
        // drivers read.
        Files.writeString(file, JSON.serialize(JSON.parse(json)));
        return file.toString();
    }

    private static final String NO_AUTH = "{auth_mechanism: 'none'}";
    private static final String JSON_RECORDS = "json_schema_breadcrumb: ['data'],";

    private long rowsUnder(String folder) {
        // Counts rows in the ORC files under dir/users/<folder>, such as merged or cdc.
        return SparkSession.builder().getOrCreate().read().orc(dir.resolve("users").resolve(folder).toString()).count();
    }

    @Test
    void fullLoadFollowsLinkedPagesWithBasicAuthIntoPartitionedTables() throws Exception {
        // The first page links to the second through next, which the crawl resolves against
        // base_group_url_prefix; the second page has no link, so the crawl ends after three users.
        pages.put("/users/1", users(1, 2) + ", \"next\": \"/users/2\"}");
        pages.put("/users/2", users(3) + "}");
        required.put("/users/1", "Basic s3cret");
        required.put("/users/2", "Basic s3cret");
        String connection = "{auth_mechanism: 'basic_authentication', auth_details: {secret_key: 's3cret'},"
                + " request_params: [], request_headers: []}";
        String config = config(connection, "json", JSON_RECORDS + " partition_key: [{partition_key_column: 'country'}],",
                "fetch_mechanism: 'linked_list', next_url_json_path: '$.next', base_group_url_prefix: '%s',"
                        .formatted(base) + " base_url_group: ['%s/users/1'],".formatted(base)
                        + " request_headers: [{key: 'Authorization', value: 'Basic $authtoken'}]");

        GenericRestSparkDriver.main(new String[]{"source_semistructured_crawl", config});

        List<Row> rows = sql("select id, name, ziw_row_id, country from rest.users order by id");
        assertEquals(3, rows.size());
        assertEquals("u1", rows.get(0).getString(1));
        // With the single natural key id, ziw_row_id of the first row is the MD5 hex of "1".
        assertEquals(DigestUtils.md5Hex("1"), rows.get(0).getString(2));
        assertEquals("SE", rows.get(1).getString(3));
        assertTrue(new File(dir.toFile(), "users/merged/country=US").isDirectory());
        List<Row> columns = sql("describe rest.users");
        // Columns before the first "#" line of describe are the table's own, with the partition
        // column country last; the final line repeats country from the partition section.
        assertEquals(List.of("id", "name", "ziw_row_id", "ziw_target_end_timestamp", "country"),
                columns.stream().map(r -> r.getString(0)).takeWhile(c -> !c.startsWith("#")).toList());
        assertEquals("country", columns.get(columns.size() - 1).getString(0));
        assertEquals(1, sql("select * from rest.history_users").size());
    }

    @Test
    void pagingStopsAtTheFirstStatusOutside200To210() throws Exception {
        pages.put("/paged?page=1", users(1, 2) + "}");
        pages.put("/paged?page=2", users(3) + "}");
        pages.put("/items/page/5", users(1) + "}");
        pages.put("/items/page/6", users(2, 3) + "}");
        pages.put("/limited?offset=0&limit=2", users(1, 2) + "}");
        pages.put("/limited?offset=2&limit=2", users(3, 4) + "}");
        required.put("/paged", "Bearer fixed");
        String[] crawls = {
                "fetch_mechanism: 'request_params', page_param_key: 'page', page_param_initial_value: '1',"
                        + " base_url_group: ['%s/paged'],".formatted(base)
                        + " request_headers: [{key: 'Authorization', value: 'Bearer fixed'}]",
                "fetch_mechanism: 'uri_type', page_param_key: 'page', page_param_initial_value: '5',"
                        + " use_meta_as_base: false, base_url_group: ['%s/items']".formatted(base),
                "fetch_mechanism: 'request_params_limit_and_offset', limit_param_key: 'limit', offset_param_key: 'offset',"
                        + " limit_param_initial_value: '2', offset_param_value: '0', base_url_group: ['%s/limited']".formatted(base)};
        // Each crawl stops at its first 404, which comes at page 3, page 7 and offset 4, giving 3,
        // 3 and 4 users.
        long[] expected = {3, 3, 4};
        for (int i = 0; i < crawls.length; i++) {
            GenericRestSparkDriver.main(new String[]{"source_semistructured_crawl",
                    config(NO_AUTH, "json", JSON_RECORDS, crawls[i])});
            assertEquals(expected[i], rowsUnder("merged"), crawls[i]);
            // Clearing dir/users lets each config start with an empty table folder, so counts do
            // not add up across crawls.
            deleteTree(dir.resolve("users").toFile());
        }
    }

    private static void deleteTree(File file) {
        // listFiles is null for a plain file or a missing path, so leaves are deleted directly and
        // folders only after their children.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    void oauthTokenReadByJsonPathAuthorizesXmlPages() throws Exception {
        // The token page is keyed by its query, so the oauth request must carry request_params as
        // a query string; the token is then picked from auth.access_token.
        pages.put("/token?grant_type=client", "{\"auth\": {\"access_token\": \"tok-1\"}}");
        pages.put("/xml", "<users><user><id>1</id><name>u1</name><country>US</country></user>"
                + "<user><id>2</id><name>u2</name><country>SE</country></user></users>");
        // The XML page answers only with the bearer token from the token page, which shows that
        // $authtoken carries that token.
        required.put("/xml", "Bearer tok-1");
        String connection = ("{auth_mechanism: 'oauth_2.0', request_type: 'POST', request_content: 'grant=client',"
                + " request_params: [{key: 'grant_type', value: 'client'}], request_headers: [], auth_details: {oauth_url: '%s/token',"
                + " oauth_token_json_path: '$.auth.access_token'}}").formatted(base);
        // The breadcrumb users then user makes each user element one row.
        String config = config(connection, "xml", "json_schema_breadcrumb: ['users', 'user'],",
                "base_url_group: ['%s/xml'], request_headers: [{key: 'Authorization', value: 'Bearer $authtoken'}]"
                        .formatted(base));

        GenericRestSparkDriver.main(new String[]{"source_semistructured_append", config});

        List<Row> rows = sql("select id, name from rest.users order by id");
        assertEquals(2, rows.size());
        assertEquals("u2", rows.get(1).getString(1));
    }

    @Test
    void cdcLoadCrawlsOnlyTheFirstUrlGroupNotYetCrawled() throws Exception {
        pages.put("/cdc/1", users(1) + "}");
        pages.put("/cdc/2", users(2, 3) + "}");
        pages.put("/cdc/3", users(4) + "}");
        // The first group is already marked crawled, so a CDC load takes only the second group;
        // %1$s repeats base in every group.
        String config = config(NO_AUTH, "json", JSON_RECORDS, ("fetch_mechanism: 'url_groups', url_groups: ["
                + "{value: ['%1$s/cdc/1'], is_crawled: true}, {value: ['%1$s/cdc/2'], is_crawled: false},"
                + " {value: ['%1$s/cdc/3'], is_crawled: false}]").formatted(base));

        GenericRestSparkDriver.main(new String[]{"source_semistructured_cdc", config});

        assertEquals(List.of(2L, 3L), sql("select id from rest.cdc_users order by id").stream().map(r -> r.getLong(0)).toList());
        assertEquals(2, rowsUnder("cdc"));
        assertEquals(2, sql("select * from rest.history_users").size());

        DBObject command = (DBObject) JSON.parse(Files.readString(Path.of(config)));
        // A consumer built from the same file the driver read, where only the first group is
        // marked crawled.
        GenericRestSparkConsumer consumer = new GenericRestSparkConsumer((DBObject) command.get("table"),
                (DBObject) command.get("source"));
        consumer.cdcRun();
        consumer.cdcRun();
        // The two runs add ids 2 and 3 again and then 4 from the third group, while the earlier
        // rows stay, which gives the duplicates.
        assertEquals(List.of(2L, 2L, 3L, 3L, 4L),
                sql("select id from rest.cdc_users order by id").stream().map(r -> r.getLong(0)).toList());
    }

    @Test
    void localFullLoadReadsItsFixedInputFile() throws Exception {
        pages.put("/list", users(1, 2) + "}");
        // The no-argument main reads its config only from this fixed path, so the test copies its
        // config there first.
        Path fixed = Path.of("/Users/devuser/Development/workspace/rest_mongo.json");
        Files.createDirectories(fixed.getParent());
        Files.copy(Path.of(config(NO_AUTH, "json", JSON_RECORDS, "base_url_group: ['%s/list']".formatted(base))), fixed,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        GenericRestSparkConsumer.main(new String[0]);

        assertEquals(2, rowsUnder("merged"));
    }

    @Test
    void mergeKeepsTheNewestChangeOfEachRowAndRowsFoundOnOneSideOnly() throws Exception {
        SparkSession spark = GenericRestSparkConsumer.getSparkSession();
        StructType schema = new StructType().add("ziw_row_id", DataTypes.StringType).add("name", DataTypes.StringType)
                .add("ts", DataTypes.TimestampType);
        Timestamp t1 = Timestamp.valueOf("2024-01-01 00:00:00");
        Timestamp t2 = Timestamp.valueOf("2024-01-02 00:00:00");
        // main holds r1 and r2 at t1; the change set has r2 twice, at t2 and at t1, and a new r3
        // at t2, with t2 later than t1.
        spark.createDataFrame(List.of(RowFactory.create("r1", "a", t1), RowFactory.create("r2", "b", t1)), schema)
                .write().orc(dir.resolve("main").toString());
        spark.createDataFrame(List.of(RowFactory.create("r2", "b-new", t2), RowFactory.create("r2", "b-old", t1),
                RowFactory.create("r3", "c", t2)), schema).write().orc(dir.resolve("change").toString());
        // A minimal config file is put in place at this path before the merge driver runs.
        Files.writeString(Path.of("/tmp/app.json"), "{table: {ingestion_configuration: {}}, source: {}}");

        GenericRestMergeDriver.main(new String[]{dir.resolve("main").toString(), dir.resolve("change").toString(),
                dir.resolve("out").toString(), "orc", "ziw_row_id", "ts"});

        List<Row> rows = spark.read().orc(dir.resolve("out").toString()).orderBy("ziw_row_id").collectAsList();
        // r1 is only in main and r3 only in the changes, while r2 keeps b-new, the newest of its
        // three versions.
        assertEquals(List.of("r1:a", "r2:b-new", "r3:c"), rows.stream().map(r -> r.getString(0) + ":" + r.getString(1)).toList());
    }

    @Test
    void rowIdIsTheMd5OfTheNaturalKeysInOrderWithNullsKept() {
        SparkRestDataHandler handler = new SparkRestDataHandler();
        handler.init();
        StructType schema = new StructType().add("a", DataTypes.IntegerType).add("b", DataTypes.StringType);
        Row row = handler.spark.createDataFrame(List.of(RowFactory.create(7, null)), schema)
                .selectExpr(handler.getRowIdExpr(List.of("a", "b"))).first();
        // Values are joined with ":##:" in key order and a null becomes the text NULL, so 7 and
        // null hash as "7:##:NULL".
        assertEquals(DigestUtils.md5Hex("7:##:NULL"), row.getString(0));
    }

    @Test
    void resetSetsEveryCrawledUrlGroupBackAndSavesTheTable() throws Exception {
        ObjectId tableId = new ObjectId();
        insert("tables", ("{_id: {$oid: '%s'}, ingestion_configuration: {rest_crawl_configuration: {url_groups: ["
                + "{value: ['a'], is_crawled: true}, {value: ['b']}]}}}").formatted(tableId));
        DBObject table = find("tables", tableId);

        // Only the table document matters to the reset; the source argument is an empty object.
        new GenericRestUtility(new BasicDBObject(), table).resetCDCAfterInitializeAndIngest(table);

        Object stored = ((DBObject) ((DBObject) find("tables", tableId).get("ingestion_configuration"))
                .get("rest_crawl_configuration")).get("url_groups");
        // The crawled group is set back to false, the group without is_crawled still has none, and
        // the change is stored in tables.
        assertEquals(JSON.parse("[{value: ['a'], is_crawled: false}, {value: ['b']}]"), stored);
    }
}
