/*
 * Static helpers that a Kafka-fed Spark streaming job uses to turn its MongoDB table and job
 * configuration into runtime settings, with fixed defaults wherever a field is absent. The helpers
 * derive HDFS paths under one table root, parsing options for delimited input, micro-batch timing,
 * and the Kafka consumer parameter maps. Saved per-partition offsets are read from the table
 * document and rebuilt into Kafka TopicPartition start positions. The methods share no state apart
 * from the logger, so the job can call them in any order. The only writes are setting the Spark
 * application id on the table record and a shutdown hook that marks the job STOPPED.
 */
package consumers.spark.job.util;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import consumers.spark.job.progress.StreamJobProgressUtil;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.config.IngestionConfig;
import infoworks.tools.format.FormatConfig;
import infoworks.tools.format.FormatUtils;
import infoworks.tools.format.FormatUtilsFactory;
import infoworks.tools.spark.StreamingJobStatus;
import infoworks.tools.utils.IngestionFileSystemUtil;
import infoworks.tools.utils.ShutdownHookHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.kafka.common.TopicPartition;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static consumers.spark.job.util.StreamingConstants.*;

public class StreamUtils {
    private static final Logger LOG = LoggerFactory.getLogger(StreamUtils.class);


    /**
     * The count is stored as a string and parsed, so a non-numeric value throws
     * NumberFormatException; if the field is absent, one receiver is used.
     */
    public static int getNumberOfRecievers(DBObject paramsObject) throws Exception {
        int number_of_recievers = 1;
        if((paramsObject.containsField("number_of_recievers"))) {
            number_of_recievers =  Integer.parseInt((String)(paramsObject.get("number_of_recievers")));
        }
        return number_of_recievers;
    }



    /**
     * Unlike the port, the host has no default, so a missing field fails the job at once with
     * IWException.
     */
    public static String getZookeperHosts(DBObject confObject) {
        if((confObject.containsField("zookeeper_hosts")))
        {
            return (String) confObject.get("zookeeper_hosts");
        }
        else {
            throw new IWException("Zookeper host is a mandatory argument which is not configured");
        }
    }

    public static String getZookeperPort(DBObject config) throws Exception  {
        if((config.containsField("zookeeper_port")))
            return (String)config.get("zookeeper_port");
        else
            return "2181";
    }

    public static String getKafkaTopic(DBObject config) throws Exception {
        if((config.containsField(KAFKA_TOPIC_KEY)))
            return (String)config.get(KAFKA_TOPIC_KEY);
            else
            {
                throw new IWException("Kafka topic for table cannot be empty");

            }
    }


    public static String getKafkaConsumerId(DBObject tableObject) {

            String kafka_Consumer_id = "kafka_";
            ObjectId tableId = (ObjectId) tableObject.get("_id");
            String table_name = (String) tableObject.get("table");
            // There is no separator between the hex id and the UUID, so a table "orders" gives
            // "kafka_orders_" followed by 24 hex digits and then the UUID. The random UUID makes
            // every call return a new id, so the consumer id built for the parameter map differs
            // from the one built for the properties.
            return kafka_Consumer_id+table_name + "_" + tableId.toHexString()+UUID.randomUUID().toString();

    }

    public static int getStreamDurationInSeconds(DBObject config) throws Exception {
        int duration = 30;
        if((config.containsField("streaming_frequency_value_seconds")))
                duration =  (Integer)config.get("streaming_frequency_value_seconds");
        return duration;
    }

    public static String getStorageFormat(DBObject config)  throws  Exception{
        String storageFormat = "orc";
        if((config.containsField("storage_format")))
        {
            storageFormat =  (String)config.get("storage_format");
        }
        return storageFormat;
    }

    public static String getCSVParser(DBObject config) throws Exception{
        String parser = "UNIVOCITY";
        if((config.containsField(PARSER_NAME)))
        {
            parser =  (String)config.get(PARSER_NAME);
        }
        return parser;
    }

    public static String getEncoding(DBObject config) throws Exception{
        String encoding = "UTF-8";
        if((config.containsField(SOURCE_FILE_PROPERTIES)))
        {
            DBObject props =  (DBObject)config.get(SOURCE_FILE_PROPERTIES);
            if(props.containsField(ROW_ENCODING))
                encoding = (String)props.get(ROW_ENCODING);
        }

        return encoding;
    }

    public static String getDelimiter(DBObject config) throws Exception{
        String delimiter = ",";
        if((config.containsField(SOURCE_FILE_PROPERTIES)))
        {
            DBObject props =  (DBObject)config.get(SOURCE_FILE_PROPERTIES);
            // A properties object that lacks the separator field makes get throw instead of
            // falling back to ","; the default applies only when the stored value unescapes to
            // empty.
            delimiter = getDelimiterString(props,DELIMITER,",");
        }
        return delimiter;
    }

    public static Character getQuoteCharacter(DBObject config) throws Exception{
        Character c = '"';
        if((config.containsField(SOURCE_FILE_PROPERTIES)))
        {
            DBObject props =  (DBObject)config.get(SOURCE_FILE_PROPERTIES);
            c = getEscapedChar(props, QUOTE_CHAR, '\"');
        }
        return c;
    }

    public static Character getEscapeCharacter(DBObject config) throws Exception{
        Character c = '\\';
        if((config.containsField(SOURCE_FILE_PROPERTIES)))
        {
            DBObject props =  (DBObject)config.get(SOURCE_FILE_PROPERTIES);
            c = getEscapedChar(props,ESCAPE_CHAR,'\\');
        }
        return c;
    }

    /**
     * Stored values are Java-escaped text, so "\\t" becomes a real tab before the length check. An
     * empty result gives the default, more than one character throws, and a missing field throws
     * from get.
     */
    public static char getEscapedChar(DBObject dbObject, String fieldName, char  _default){
        String field = (String) get(dbObject,fieldName);
        field = StringEscapeUtils.unescapeJava(field);
        if(StringUtils.isEmpty(field)) {
            LOG.info(fieldName+" not specified. Using default "+_default);
            return _default;
        } else if(field.length() > 1){
            throw new IWException(field + " field is supposed to be a char. Looks like it is a string.");
        }
        LOG.info(" Using "+field+" as "+fieldName);
        return field.charAt(0);
    }

    public static String getDelimiterString(DBObject dbObject, String fieldName, String  _default){
        String field = (String) get(dbObject,fieldName);
        field = StringEscapeUtils.unescapeJava(field);
        if(StringUtils.isEmpty(field)) {
            LOG.info(fieldName+" not specified. Using default "+_default);
            return _default;
        }
        LOG.info(" Using "+field+" as "+fieldName);
        return field;
    }

    public static Object get(DBObject obj,String name){
        if(obj.containsField(name))
            return obj.get(name);
        else
            throw new IWException("Object does not contain "+name+" field");
    }

    public static int getMaxRecordSize(DBObject config) throws Exception{
        int size = 4000;
        if((config.containsField(MAX_RECORD_SIZE)))
        {
            // As with the stream duration, this value must be stored as an Integer; the default
            // limit is 4000.
            size =  (Integer)config.get(MAX_RECORD_SIZE);
        }
        return size;
    }

    public static String addSeparatorIfNotExists(String path){
        if(!path.endsWith("/"))
            path = path + '/';
        return path;
    }

    public static String getTablePath(DBObject tableObject) throws Exception {
        // Without an hdfs_path field, every derived path hangs off the root, so the output path
        // becomes "/temp/". A field that is present but empty is rejected instead.
        String path = "/";
        if ((tableObject.containsField("hdfs_path"))) {
            path = (String) tableObject.get("hdfs_path");
            if(StringUtils.isEmpty(path))
                throw new IWException("Table path cannot be empty");
        }
        return addSeparatorIfNotExists(path);
    }

    public static String getOutPath(DBObject tableObject) throws Exception{
        // getTablePath already ends in a separator, so "/data/t" gives "/data/t/temp/"; the check
        // that follows leaves that unchanged.
        String path= getTablePath(tableObject)+"temp/";
        return addSeparatorIfNotExists(path);
    }

    public static String getErrorRecordPath(DBObject tableObject) throws Exception{
        String path= getTablePath(tableObject)+"error/";
        return addSeparatorIfNotExists(path);
    }

    public static String getTargetPath(DBObject tableObject, String format) throws Exception{
        String path= getTablePath(tableObject)+"cdc/"+format+"/";
        return addSeparatorIfNotExists(path);
    }

    public static String getTargetMergedPath(DBObject tableObject, String format) throws Exception{
        String path= getTablePath(tableObject)+"merged/"+format+"/";
        return addSeparatorIfNotExists(path);
    }

    public static void setApplicationId(MetaDbUtil store,ObjectId tableId, String application_id) throws Exception {
        DBObject update = new BasicDBObject();
        update.put("spark_app_id", application_id);
        // Only the spark_app_id field of the table document with this id is written; store.set
        // receives just that one-field update object.
        store.set("tables", update, tableId);
    }

    public static int getNumberOfSecondaryPartitions(DBObject tableConfiguration) throws Exception{
        if((tableConfiguration.containsField(NUMBER_OF_SECONDARY_PARTITION))) {
            Integer numberOfSecondaryPartitionPerTable = (Integer) tableConfiguration.get(NUMBER_OF_SECONDARY_PARTITION);
            // The value must be a positive Integer; zero, a negative number, a null, or a missing
            // field all raise the same error.
            if (numberOfSecondaryPartitionPerTable != null && numberOfSecondaryPartitionPerTable > 0)
                return numberOfSecondaryPartitionPerTable;
            else
                throw new IWException("Number of secondary partitions are not specified");
        }
        else
            throw new IWException("Number of secondary partitions are not specified");
    }

    public static List<String> getNaturalKeys(DBObject tableConfiguration) throws Exception {

        BasicDBList naturalKeyObj =  (BasicDBList)tableConfiguration.get(NATURAL_KEYS);
        List<String> naturalKey = new ArrayList<>();
        // An empty list and a missing list both give null, not an empty list, so callers must
        // check for null.
        if(naturalKeyObj!=null && !naturalKeyObj.isEmpty()) {
            for (int i = 0; i < naturalKeyObj.size(); ++i) {
                naturalKey.add((String) naturalKeyObj.get(i));
            }
        }
        else
            return null;
        // Keys are sorted, so ["id","date"] and ["date","id"] give the same list, ["date","id"].
        Collections.sort(naturalKey);
        return naturalKey;
    }



    public static void registerForShutDown(int priority,JobArguments ja){
        LOG.info("registering job for shutdown hook");
        Thread runnable =  new Thread(){
            @Override
            public void run() {
                // The MetaDbUtil is created only when the hook runs at shutdown. The hook records
                // STOPPED for this table however the process ends.
                StreamJobProgressUtil.setApplicationStatus(new MetaDbUtil(ja), ja.getTableId(), StreamingJobStatus.STOPPED.name());
            }
        };
        registerForShutDown(runnable, priority);
    }

    public static void registerForShutDown(Thread runnable,int priority){
        // Thread.setPriority rejects values outside MIN_PRIORITY..MAX_PRIORITY with
        // IllegalArgumentException, so the hook is then never registered.
        runnable.setPriority(priority);
        ShutdownHookHandler.addHandler(runnable);
    }

    public static void stopAndExit(StreamJobParams params, String failed, int exitStatus) {
        System.exit(exitStatus);
    }

    public static int getWindowDuration(StreamJobParams params) {
        int val = IngestionConfig.getIntFromTable(params.getJobObject(),
                params.getTableId().toString(), "SPARK_STREAM_WINDOW_DURATION_IN_SECONDS", 0);
        // Zero is the "not configured" value, and the window falls back to one batch so that
        // isValidMicroBatch accepts it.
        if (val == 0)
            val = params.getBatchDurationInSeconds();
        return val;
    }

    public static int getSlidingInterval(StreamJobParams params) {
        int val = IngestionConfig.getIntFromTable(params.getJobObject(),
                params.getTableId().toString(), "SPARK_STREAM_SLIDING_INTERVAL_IN_SECONDS",0);
        if (val == 0)
            val = params.getBatchDurationInSeconds();
        return val;
    }

    /**
     * Both the window and the sliding interval must be at least one batch and whole multiples of
     * it. With batch 10, window 30 and slide 20 the result is true; with window 25 it is false.
     * batchDurationInSeconds must be positive, because zero reaches the modulo and throws
     * ArithmeticException.
     */
    public static boolean isValidMicroBatch(int batchDurationInSeconds, int windowDuration, int slidingInterval) {

        LOG.info("Batch interval " + batchDurationInSeconds);
        LOG.info("Window interval " + windowDuration);
        LOG.info("Sliding interval " + slidingInterval);

        if (batchDurationInSeconds <= windowDuration
                && batchDurationInSeconds <= slidingInterval) {

            if (windowDuration % batchDurationInSeconds != 0
                    || slidingInterval % batchDurationInSeconds != 0) {
                return false;
            } else
                return true;
        } else
            return false;

    }


    public static DBObject getTopicOffsetFromMongo(MetaDbUtil store, ObjectId tableId)   {
        DBObject tableObject = store.getObjectById("tables", tableId);
        DBObject topicInfo = new BasicDBObject();
        // If no offsets have been saved, an empty object is returned, not null.
        if ((tableObject.containsField(KAFKA_TOPIC_OFFSET_INFO))) {
            topicInfo = (DBObject) tableObject.get(KAFKA_TOPIC_OFFSET_INFO);
        }
        return topicInfo;
    }

    // Keys are either "topic@partition" or a bare partition number of kafkaTopic
    private static void getTopicPartitionMapFromTopicInfo(String kafkaTopic, Map<TopicPartition, Long> topicMap, DBObject topicInfo, boolean useGte) {
        String [] topicPartition;
        Long offset;
        for(String key:topicInfo.keySet()){
            // Offsets must be stored as Long; an Integer value throws ClassCastException, which
            // getTopicOffsetMap wraps.
            offset =  (Long)topicInfo.get(key);
            // Without useGte the stored offset is treated as the last one processed, so stored 41
            // resumes at 42; with useGte it starts at 41.
            if(!useGte)
                offset = offset+1;
            if(key.contains("@")){
                topicPartition = key.split("@");
                // "orders@3" maps to partition 3 of topic "orders". A key with more than one "@"
                // splits into more than two parts and is skipped without an error.
                if(topicPartition.length==2){
                    String topic = topicPartition[0];
                    Integer partition = Integer.parseInt(topicPartition[1]);
                    topicMap.put(new TopicPartition(topic, partition), offset);
                }
            } else {
                // A bare key such as "2" is taken as partition 2 of the given kafkaTopic; a
                // non-numeric key throws NumberFormatException.
                Integer partition = Integer.parseInt(key);
                topicMap.put(new TopicPartition(kafkaTopic, partition), offset);
            }
        }
    }

    public static Map<TopicPartition, Long> getTopicOffsetMap(DBObject tableObject, String kafkaTopic,String bootStrapServers,boolean useGte)  {
        try {
            Map<TopicPartition, Long> topicMap = new HashMap<>();
            if ((tableObject.containsField(KAFKA_TOPIC_OFFSET_INFO))) {
                DBObject topicInfo = (DBObject) tableObject.get(KAFKA_TOPIC_OFFSET_INFO);
                getTopicPartitionMapFromTopicInfo(kafkaTopic, topicMap, topicInfo, useGte);
            }
            return topicMap;
        } catch (Exception e) {
            // Any parse or cast failure while the map is built surfaces here as one IWException.
            // bootStrapServers is not read.
            throw new IWException("Error while getting kafka topic info",e);
        }
    }

    public static String getHiveSchema(String outPutFormat, String hivePath, ObjectId tableId, boolean implaSupport) {
        try {
            FormatUtils format = null;
            // The flag selects the format configuration: IMPALA_SUPPORT when set, DEFAULT
            // otherwise. The schema is then read from the file at hivePath, using the file system
            // that path resolves to.
            if(implaSupport)
                format = FormatUtilsFactory.getFormatUtil(outPutFormat,FormatConfig.IMPALA_SUPPORT);
            else
                format = FormatUtilsFactory.getFormatUtil(outPutFormat,FormatConfig.DEFAULT);
            FileSystem fs = IngestionFileSystemUtil.getFileSystem(hivePath);
            TypeInfo hiveSchema = format.getHiveSchema(new Path(hivePath),fs, tableId);
            return hiveSchema.toString();
        }catch(Exception e){
            throw new IWException("Error while getting hive schema from file",e);
        }

    }

    public static Map<String, Object> getKafkaParamsMap(StreamJobParams params)
    {
        Map<String, Object> kafkaParams = new HashMap<>();
        if(StringUtils.isNotEmpty(params.getZookeeperHost())) {
            String zookeperHosts = params.getZookeeperHost();
            kafkaParams.put("zookeeper.connect", zookeperHosts);
        }
        kafkaParams.put("bootstrap.servers", params.getBootStrapServers());
        kafkaParams.put("group.id",params.getKafkaGroupId());
        kafkaParams.put("kafka.consumer.id", getKafkaConsumerId(params.getTableObject()));
        // auto.offset.reset is set only when a reset is requested at stream start; otherwise the
        // consumer default applies.
        if(params.isResetOffsetOnStartOfStreaming())
            kafkaParams.put("auto.offset.reset",params.getResetOffsetTo());
        kafkaParams.put("enable.auto.commit", params.getKafkaAutoCommit());
        kafkaParams.put("key.serializer",params.getKeySerializer());
        kafkaParams.put("key.deserializer",params.getKeyDeserializer());
        kafkaParams.put("value.serializer",params.getValueSerializer());
        kafkaParams.put("value.deserializer",params.getValueDeserializer());
        if(StringUtils.isNotEmpty(params.getSecurityProtocal()))
            kafkaParams.put("security.protocol",params.getSecurityProtocal());
        if(StringUtils.isNotEmpty(params.getTrustStoreLocation()))
            kafkaParams.put("ssl.truststore.location",params.getTrustStoreLocation());
        if(StringUtils.isNotEmpty(params.getTrustStorePassword()))
            kafkaParams.put("ssl.truststore.password",params.getTrustStorePassword());
        if(StringUtils.isNotEmpty(params.getKeyStoreLocation()))
            kafkaParams.put("ssl.keystore.location",params.getKeyStoreLocation());
        if(StringUtils.isNotEmpty(params.getKeyStorePassword()))
            kafkaParams.put("ssl.keystore.password",params.getKeyStorePassword());
        if(StringUtils.isNotEmpty(params.getSaslMechanism()))
            kafkaParams.put("sasl.mechanism",params.getSaslMechanism());
        if(StringUtils.isNotEmpty(params.getJaasConf()))
            kafkaParams.put("sasl.jaas.config",params.getJaasConf());
        // Extra params come as "key1=value1;key2=value2"
        if(StringUtils.isNotEmpty(params.getExtraKafkaParams())){
            // Extra pairs are added after the named settings, so an extra key such as group.id
            // overrides the value set above.
            String [] extraParams = params.getExtraKafkaParams().split(";");
            for(String extraParam: extraParams){
                // A value that contains "=" splits into more than two parts, so "a=b=c" is
                // dropped, as are pairs with an empty side.
                String [] keyValuePair = extraParam.split("=");
                if(keyValuePair.length == 2){
                    String key = keyValuePair[0];
                    String value = keyValuePair[1];
                    if(StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                        kafkaParams.put(key.trim(), value.trim());
                    }
                }
            }
        }
        // Mask passwords and JAAS config before logging
        Map<String, Object> loggedParams = new HashMap<>(kafkaParams);
        for (Map.Entry<String, Object> entry : loggedParams.entrySet()) {
            if (entry.getKey().contains("password") || entry.getKey().contains("jaas"))
                entry.setValue("****");
        }
        LOG.info(loggedParams.toString());
        return kafkaParams;
    }

    public static Properties getProperties(StreamJobParams params){

        Properties props = new Properties();
        props.put("zookeeper.hosts", params.getZookeeperHost());
        props.put("zookeeper.port",params.getZookeperPort());
        props.put("kafka.topic",params.getKafkaTopic());
        props.put("kafka.consumer.id", getKafkaConsumerId(params.getTableObject()));
        props.put("zookeeper.consumer.connection",params.getZookeeperHost());
        // Table-level settings override these defaults: start-from-beginning is false, the fetch
        // size is 1048576 bytes (1 MiB), and back pressure is on. The fill frequency, buffer and
        // restart values are fixed.
        props.put("consumer.forcefromstart", IngestionConfig.getStringFromTable(params.getJobObject(),
                params.getTableId().toString(), KAFKA_CONSUMER_FORCE_FROM_START_KEY,"false"));
        props.put("consumer.fetchsizebytes", IngestionConfig.getStringFromTable(params.getJobObject(),
                params.getTableId().toString(), CONSUMER_FETCH_SIZE_BYTES_KEY,"1048576"));
        props.put("consumer.fillfreqms", "1000");
        props.put("consumer.backpressure.enabled", IngestionConfig.
                getStringFromTable(params.getJobObject(), params.getTableId().toString(),
                        SPARK_BACKPRESSURE_ENABLED, "true"));
        props.put("consumer.num_fetch_to_buffer", "1");
        props.put("kafka.consumer.restart.attempt", "1");
        return props;

    }

}
