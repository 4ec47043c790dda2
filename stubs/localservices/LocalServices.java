// Stand-in for the project's local services (ZooKeeper, a Kafka broker in ZooKeeper mode and the
// MongoDB metadata store), run in-process on 127.0.0.1 for development and tests.
package localservices;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import com.mongodb.BasicDBList;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import scala.Option;

public class LocalServices {

    private File dataDir;
    private ZooKeeperServer zookeeper;
    private ServerCnxnFactory zookeeperFactory;
    private KafkaServer kafka;
    private MongoServer mongo;
    private int zookeeperPort;
    private int kafkaPort;
    private int mongoPort;

    public static LocalServices start(int zookeeperPort, int kafkaPort, int mongoPort) throws Exception {
        LocalServices services = new LocalServices();
        services.dataDir = Files.createTempDirectory("local-services").toFile();

        File zookeeperDir = new File(services.dataDir, "zookeeper");
        services.zookeeper = new ZooKeeperServer(zookeeperDir, zookeeperDir, 500);
        services.zookeeperFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", zookeeperPort), 100);
        services.zookeeperFactory.startup(services.zookeeper);
        services.zookeeperPort = services.zookeeperFactory.getLocalPort();

        Properties config = new Properties();
        config.put("broker.id", "0");
        config.put("listeners", "PLAINTEXT://127.0.0.1:" + kafkaPort);
        config.put("zookeeper.connect", services.zookeeperConnect());
        config.put("log.dirs", new File(services.dataDir, "kafka").getAbsolutePath());
        config.put("offsets.topic.replication.factor", "1");
        config.put("transaction.state.log.replication.factor", "1");
        config.put("transaction.state.log.min.isr", "1");
        config.put("group.initial.rebalance.delay.ms", "0");
        config.put("auto.create.topics.enable", "true");
        config.put("num.partitions", "1");
        config.put("controlled.shutdown.enable", "false");
        services.kafka = new KafkaServer(new KafkaConfig(config), Time.SYSTEM, Option.empty(), false);
        services.kafka.startup();
        services.kafkaPort = services.kafka.boundPort(ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT));

        services.mongo = new MongoServer(new MemoryBackend());
        services.mongo.bind("127.0.0.1", mongoPort);
        services.mongoPort = services.mongo.getLocalAddress().getPort();
        return services;
    }

    public int zookeeperPort() {
        return zookeeperPort;
    }

    public String zookeeperConnect() {
        return "127.0.0.1:" + zookeeperPort;
    }

    public String bootstrapServers() {
        return "127.0.0.1:" + kafkaPort;
    }

    public String mongoUri() {
        return "mongodb://127.0.0.1:" + mongoPort;
    }

    // The file is one object mapping each collection name to an array of documents, in the
    // driver's JSON syntax ({"$oid": "..."} gives an ObjectId).
    public void load(String database, File jsonFile) throws Exception {
        String text = new String(Files.readAllBytes(jsonFile.toPath()), StandardCharsets.UTF_8);
        DBObject collections = (DBObject) JSON.parse(text);
        MongoClient client = new MongoClient("127.0.0.1", mongoPort);
        DB db = client.getDB(database);
        for (String name : collections.keySet()) {
            DBCollection collection = db.getCollection(name);
            BasicDBList documents = (BasicDBList) collections.get(name);
            for (Object document : documents) {
                collection.insert((DBObject) document);
            }
        }
        client.close();
    }

    public void stop() {
        mongo.shutdownNow();
        kafka.shutdown();
        kafka.awaitShutdown();
        zookeeperFactory.shutdown();
        zookeeper.shutdown();
        try {
            Utils.delete(dataDir);
        } catch (Exception e) {
            System.out.println("Could not delete " + dataDir + ": " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        int zookeeperPort = 2181;
        int kafkaPort = 9092;
        int mongoPort = 27017;
        String db = "metadb";
        List<String> loads = new ArrayList<>();
        for (int i = 0; i < args.length - 1; i += 2) {
            if (args[i].equals("-zookeeperPort")) {
                zookeeperPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-kafkaPort")) {
                kafkaPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-mongoPort")) {
                mongoPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-db")) {
                db = args[i + 1];
            } else if (args[i].equals("-load")) {
                loads.add(args[i + 1]);
            } else {
                throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }

        LocalServices services = start(zookeeperPort, kafkaPort, mongoPort);
        for (String file : loads) {
            services.load(db, new File(file));
        }
        System.out.println("zookeeper " + services.zookeeperConnect() + " kafka " + services.bootstrapServers()
                + " mongodb " + services.mongoUri() + "/" + db);

        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            services.stop();
            stopped.countDown();
        }));
        stopped.await();
    }
}
