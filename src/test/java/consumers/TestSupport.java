/*
 * Gives the tests one shared set of local services, plus helpers that seed and read the metadata
 * database, publish Kafka messages, run the streaming driver on its own thread and wait on
 * conditions. services() starts everything before any helper uses the ports or URIs, and it also
 * hands the metadata URI and database name to IWConf. summary and processedRecords turn the job's
 * summary messages into values that tests poll through waitFor.
 */
package consumers;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.util.JSON;

import consumers.spark.SparkStreamDriver;

import infoworks.tools.config.IWConf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import localservices.LocalServices;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.StreamingContext;
import org.bson.types.ObjectId;

/** The local services of stubs/, started once per test JVM, and helpers to drive the jobs. */
public class TestSupport {

    public static final String DB_NAME = "testdb";
    private static LocalServices services;

    public static synchronized LocalServices services() throws Exception {
        if (services == null) {
            // The services start only on the first call; the method is synchronized, so concurrent
            // callers cannot start a second set.
            services = LocalServices.start(0, 0, 0);
            PropertiesConfiguration conf = new PropertiesConfiguration();
            conf.setProperty("metadb_uri", services.mongoUri());
            conf.setProperty("metadb_name", DB_NAME);
            // Hands the local MongoDB URI and the test database name to IWConf before any job
            // reads its configuration.
            IWConf.setConfigForKafkaIngestion(conf, new BasicDBObject());
        }
        return services;
    }

    public static DB db() throws Exception {
        // Opens a fresh client on each call.
        return new MongoClient(new MongoClientURI(services().mongoUri())).getDB(DB_NAME);
    }

    /** Inserts a document written in com.mongodb.util.JSON syntax. */
    public static void insert(String collection, String json) throws Exception {
        db().getCollection(collection).insert((DBObject) JSON.parse(json));
    }

    public static DBObject find(String collection, ObjectId id) throws Exception {
        return db().getCollection(collection).findOne(new BasicDBObject("_id", id));
    }

    /** Creates the topic if needed and sends the messages round-robin over its partitions. */
    public static void send(String topic, int partitions, String... messages) throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", services().bootstrapServers());
        try (AdminClient admin = AdminClient.create(props)) {
            // The topic is created only when missing, with replication factor 1, so a later call
            // keeps the first partition count.
            if (!admin.listTopics().names().get().contains(topic)) {
                admin.createTopics(Collections.singleton(new NewTopic(topic, partitions, (short) 1))).all().get();
            }
        }
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
            for (int i = 0; i < messages.length; i++) {
                // Message i goes to partition i % partitions, and get() waits for each
                // acknowledgement. For example, five messages over two partitions put the first,
                // third and fifth on partition 0 at offsets 0 to 2.
                producer.send(new ProducerRecord<>(topic, i % partitions, null, messages[i])).get();
            }
        }
    }

    /** The arguments that start the streaming job against the local services. */
    public static String[] jobArguments(ObjectId jobId, ObjectId tableId, String... more) throws Exception {
        List<String> args = new ArrayList<>(List.of("-jobId", jobId.toHexString(), "-tableId", tableId.toHexString(),
                "-metadbURI", services().mongoUri(), "-metaDB", DB_NAME,
                "-zookeeperPort", String.valueOf(services().zookeeperPort()), "-zookeeperHost", "127.0.0.1"));
        // Extra pairs come last, so a name given again in more wins, since JobArguments keeps the
        // last value of a name.
        args.addAll(List.of(more));
        return args.toArray(new String[0]);
    }

    public static Thread startDriver(String[] args) {
        // Runs the driver on its own thread so the test can poll while the job streams.
        Thread driver = new Thread(() -> SparkStreamDriver.main(args));
        driver.start();
        return driver;
    }

    public static void stopDriver(Thread driver) throws Exception {
        if (StreamingContext.getActive().isDefined()) {
            // Stops the Spark context as well, without waiting for queued batches to finish.
            StreamingContext.getActive().get().stop(true, false);
        }
        // Waits at most two minutes; a driver still running after that is left behind.
        driver.join(120000);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Polls every half second for up to three minutes, then fails with the description.
        long end = System.currentTimeMillis() + 180000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(500);
        }
    }

    /** The job's summary messages. */
    public static List<String> summary(ObjectId jobId) {
        List<String> messages = new ArrayList<>();
        try {
            DBObject job = find("jobs", jobId);
            if (job != null && job.get("summary") != null) {
                for (Object entry : (List<?>) job.get("summary")) {
                    messages.add((String) ((DBObject) entry).get("message"));
                }
            }
        } catch (Exception e) {
            // Checked exceptions are rewrapped so the method fits inside BooleanSupplier lambdas.
            throw new IllegalStateException(e);
        }
        return messages;
    }

    public static long processedRecords(ObjectId jobId) {
        long records = 0;
        for (String message : summary(jobId)) {
            if (message.contains("completed and processed ")) {
                // Takes the number from a message such as "... completed and processed 2 records
                // ..." and adds it to the total over all batches.
                records += Long.parseLong(message.replaceAll(".*completed and processed (\\d+) records.*", "$1"));
            }
        }
        return records;
    }

    /** Runs a query as a Hive reader does: Hive's ORC reader, table folders read recursively. */
    public static List<Row> sql(String query) {
        SparkSession spark = SparkSession.builder().getOrCreate();
        // Both settings apply to the shared session and stay set for later queries in the same
        // JVM.
        spark.conf().set("spark.sql.hive.convertMetastoreOrc", "false");
        spark.sparkContext().hadoopConfiguration().set("mapreduce.input.fileinputformat.input.dir.recursive", "true");
        return spark.sql(query).collectAsList();
    }

    /** The messages logged by a class from now on. */
    public static List<String> captureLog(Class<?> source) {
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        // The nanoTime suffix gives each capture a distinct appender name; the list is
        // synchronized because logging threads add to it while tests read it.
        AbstractAppender appender = new AbstractAppender("capture" + System.nanoTime(), null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                messages.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        ((Logger) LogManager.getLogger(source)).addAppender(appender);
        return messages;
    }
}
