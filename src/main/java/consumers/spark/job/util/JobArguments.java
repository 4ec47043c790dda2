/*
 * Parses the streaming job's command line of -name value pairs into typed settings, all in the
 * constructor. The two ids and the two metadata-store settings are checked, and every other
 * setting gets a default. The getters and the two public ZooKeeper fields only read what the
 * constructor stored.
 */
package consumers.spark.job.util;

import infoworks.tools.ExceptionHandling.IWException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

/**
 * Named arguments of the streaming job, e.g. "-jobId <hex> -tableId <hex> -metadbURI
 * mongodb://localhost:27017 -metaDB metadb". jobId, tableId, metadbURI and metaDB are required;
 * iwHome (default: the IW_HOME environment variable, else "."), sparkMaster (local[2]),
 * sparkAppName, numberOfReceivers (1), zookeeperHost (localhost), zookeeperPort (2181) and
 * clusterMode (false) are optional.
 */
public class JobArguments implements Serializable {

    public String zookeeperHost;
    public String zookeperPort;

    private ObjectId jobid;
    private ObjectId tableId;
    private String metadbURI;
    private String defaultMetaDB;
    private String iwHome;
    private String sparkMaster;
    private String sparkAppName;
    private int numberOfReceivers;
    private boolean clusterMode;

    public JobArguments(String[] args) {
        Map<String, String> named = new HashMap<>();
        // Reads two entries per step; an odd count or a name not starting with "-" throws, e.g. a
        // trailing "-jobId" with no value after it.
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].startsWith("-") || i + 1 >= args.length) {
                throw new IWException("Arguments must be given as -name value pairs, found " + args[i]);
            }
            // The leading "-" is dropped; a name given twice keeps its last value.
            named.put(args[i].substring(1), args[i + 1]);
        }
        // A missing, empty or malformed id throws IWException here, before any default is
        // computed.
        this.jobid = getObjectId(named, "jobId");
        this.tableId = getObjectId(named, "tableId");
        this.metadbURI = getRequired(named, "metadbURI");
        this.defaultMetaDB = getRequired(named, "metaDB");
        String defaultHome = System.getenv("IW_HOME") == null ? "." : System.getenv("IW_HOME");
        this.iwHome = named.getOrDefault("iwHome", defaultHome);
        this.sparkMaster = named.getOrDefault("sparkMaster", "local[2]");
        // Relies on tableId being set above, giving streaming_ followed by the table id's 24 hex
        // digits.
        this.sparkAppName = named.getOrDefault("sparkAppName", "streaming_" + tableId.toHexString());
        // Integer.parseInt throws NumberFormatException on a non-numeric value.
        this.numberOfReceivers = Integer.parseInt(named.getOrDefault("numberOfReceivers", "1"));
        this.zookeeperHost = named.getOrDefault("zookeeperHost", "localhost");
        this.zookeperPort = named.getOrDefault("zookeeperPort", "2181");
        // Only "true", in any letter case, turns cluster mode on; any other text means false.
        this.clusterMode = Boolean.parseBoolean(named.getOrDefault("clusterMode", "false"));
    }

    private static String getRequired(Map<String, String> named, String name) {
        String value = named.get(name);
        // An empty value counts as missing.
        if (value == null || value.isEmpty()) {
            throw new IWException("Argument -" + name + " is required");
        }
        return value;
    }

    private static ObjectId getObjectId(Map<String, String> named, String name) {
        String value = getRequired(named, name);
        // ObjectId.isValid accepts only 24 hexadecimal characters, so a short or non-hex id fails
        // with the argument's name and value in the message.
        if (!ObjectId.isValid(value)) {
            throw new IWException("Argument -" + name + " is not a valid id: " + value);
        }
        return new ObjectId(value);
    }

    public ObjectId getJobid() {
        return jobid;
    }

    public ObjectId getTableId() {
        return tableId;
    }

    public String getMetadbURI() {
        return metadbURI;
    }

    public String getDefaultMetaDB() {
        return defaultMetaDB;
    }

    public String getIWHome() {
        return iwHome;
    }

    public String getSparkMaster() {
        return sparkMaster;
    }

    public String getSparkAppName() {
        return sparkAppName;
    }

    public int getNumberOfReceivers() {
        return numberOfReceivers;
    }

    public boolean isClusterMode() {
        return clusterMode;
    }
}
