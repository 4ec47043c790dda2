/*
 * Builds one serializable holder of settings for a Spark streaming ingestion job from the job's
 * start arguments and from metadata documents loaded by MetaDbUtil. The constructor stores the
 * arguments and runs setParams, which first copies values straight from JobArguments and then
 * loads the job and table documents. It takes the table's ingestion configuration subdocument from
 * the table document and fills each remaining field from that subdocument or from a per-table
 * setting read through IngestionConfig with a default. The setters depend on order, because later
 * ones read jobObject, tableId, confObject, storageFormat and syncType set by earlier ones. Any
 * exception during this is rethrown as IWException; afterwards the getters return the stored
 * values, and only getBootStrapServers validates.
 */
package consumers.spark.job.util;

import com.mongodb.DBObject;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.config.IWConstants;
import infoworks.tools.config.IngestionConfig;
import infoworks.tools.dao.Column;
import infoworks.tools.hive.HiveUtils;
import infoworks.tools.utils.IWUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bson.types.ObjectId;
import org.datanucleus.util.StringUtils;

/**
 * Implementing Serializable means Java serialization of an instance succeeds only if every
 * non-transient field value it holds is serializable too, including the DBObject documents, the
 * Column list and the JobArguments reference.
 */
public class StreamJobParams implements Serializable{
	
	/**
	 * JOB_ID and ARGUMENT are final instance fields, not static, so every instance carries its own
	 * copy and they are serialized with it.
	 */
	public final String JOB_ID = "jobId";
	public final String ARGUMENT = "params";
	public ObjectId jobid;
	public ObjectId tableId;
	public DBObject jobObject;
	public DBObject tableObject;
	public DBObject confObject;
	public String parameter;
	public String metadbURI;
	public String defaultMetaDB;
	public String inputRecordType;
	public List<Column> columnList;
	public int numberOfReceivers;
	public String zookeeperHost;
	public String zookeperPort;
	public String kafkaTopic;
	public String sparkAppName;
	public String sparkMaster;
	public String storageFormat;
	public String IWHome;
	public int batchDurationInSeconds;
	public int noOfSecondaryPartitions;
	/**
	 * Built eagerly because setDateAndTimestampTypes only appends to this list; after construction
	 * it always begins with "91" and "93".
	 */
	public List<String> dateAndTimestampTypes = new ArrayList<String>();
	public String defaultDateFormat;
	public String defaultTimestampFormat;
	public String delimitedRecordParser;
	public int maxInputRecordSize;
	public JobArguments ja;
	public String outPath;
	public String targetPath;
	public String mergePath;
	public boolean isEncodedPartition;
	public String hiveSchemaName ;
	public String hiveTableName;
	public boolean isReceiverBasedApproach ;
	public String bootStrapServers;
	public boolean resetOffsetOnStartOfStreaming;
	public String resetOffsetTo;
	public String kafkaAutoCommit;
	public int numberOfRddPartitions;
	public boolean groupMessages;
	public boolean isImplaSupport;
	public boolean isAppendMode;
	public String jsonRecordParser;
	public String reader;
	public String errorRecordPath;
	public String syncType;
	public boolean isSparkBackPressureEnabled;
	public int backPressureInitialRate;
	public int streamBlockIntervalInMs ;
	public int streamingReciverMaxRate ;
	public int kafkaMaxRatePerPartition ;
	public String extraParams;

	/**
	 * The fields below are private and written only by the setters that setParams calls; callers
	 * reach them through the getters.
	 */
	private String securityProtocal;
	private String trustStoreLocation;
	private String trustStorePassword;
	private String keyStoreLocation;
	private String keyStorePassword;
	private String extraKafkaParams;
	private String kafkaGroupId;
	private String keySerializer;
	private String keyDeserializer;
	private String valueSerializer;
	private String valueDeserializer;
	private String saslMechanism;
	private String jaasConf;
	private boolean parseTimeAsLocalTime;
	private boolean parseMicroSecondsInTimeStamp;
	private String csvNullString;
	private boolean ignoreExtraColumns;
	private boolean isTopicRegex;
	private boolean useGte;
	private boolean moveFilesInListner;
	private boolean HDP3Support;

	public boolean isHDP3Support() {
		return HDP3Support;
	}

	public boolean isMoveFilesInListner() {
		return moveFilesInListner;
	}

	public boolean isUseGte() {
		return useGte;
	}

	public boolean isTopicRegex() {
		return isTopicRegex;
	}

	public boolean isIgnoreExtraColumns() {
		return ignoreExtraColumns;
	}

	public String getCsvNullString() {
		return csvNullString;
	}

	public boolean getParseTimeAsLocalTime(){
		return parseTimeAsLocalTime;
	}
	
	public boolean getParseMicroSecondsInTimeStamp(){
		return parseMicroSecondsInTimeStamp;
	}

	public String getJaasConf() {
		return jaasConf;
	}

	public String getSaslMechanism() {
		return saslMechanism;
	}

	public String getKafkaGroupId() {
		return kafkaGroupId;
	}

	public String getKeySerializer() {
		return keySerializer;
	}

	public String getKeyDeserializer() {
		return keyDeserializer;
	}

	public String getValueSerializer() {
		return valueSerializer;
	}

	public String getValueDeserializer() {
		return valueDeserializer;
	}

	public boolean isSparkBackPressureEnabled() {
		return isSparkBackPressureEnabled;
	}

	public int getBackPressureInitialRate() {
		return backPressureInitialRate;
	}

	public int getStreamBlockInterval() {
		return streamBlockIntervalInMs;
	}

	public int getStreamingReciverMaxRate() {
		return streamingReciverMaxRate;
	}

	public int getKafkaMaxRatePerPartition() {
		return kafkaMaxRatePerPartition;
	}

	public String getExtraParams() {
		return extraParams;
	}

	public String getErrorRecordPath() {
		return errorRecordPath;
	}

	public String getSyncType() {
		return syncType;
	}

	public String getReader() {
		return reader;
	}

	public String getJsonRecordParser() {
		return jsonRecordParser;
	}

	public boolean isAppendMode() {
		return isAppendMode;
	}

	public boolean isGroupMessages() {
		return groupMessages;
	}

	public boolean isImplaSupport() {
		return isImplaSupport;
	}

	public int getNumberOfRddPartitions() {
		return numberOfRddPartitions;
	}

	public String getKafkaAutoCommit() {
		return kafkaAutoCommit;
	}

	public String getResetOffsetTo() {
		return resetOffsetTo;
	}

	public boolean isResetOffsetOnStartOfStreaming() {
		return resetOffsetOnStartOfStreaming;
	}

	/**
	 * The empty-string default in setBootStrapServers means a table with no
	 * BOOTSTRAP_SERVERS_WITH_PORT setting is only rejected here, on the first read, not while the
	 * object is built.
	 */
	public String getBootStrapServers() {
		if(StringUtils.isEmpty(bootStrapServers)){
			throw new IWException("Please enter kafka bootstrap server details in ip:port format "
					+ "eg:- localhost:9092,anotherhost:9092");
		}
		return bootStrapServers;
	}

	public boolean isReceiverBasedApproach() {
		return isReceiverBasedApproach;
	}

	public String getMergePath() {
		return mergePath;
	}

	public String getHiveTableName() {
		return hiveTableName;
	}

	public String getHiveSchemaName() {
		return hiveSchemaName;
	}

	public boolean isEncodedPartition() {
		return isEncodedPartition;
	}

	public String getOutPath() {
		return outPath;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public String getDefaultDateFormat() {
		return defaultDateFormat;
	}

	public String getDefaultTimestampFormat() {
		return defaultTimestampFormat;
	}

	public String getDelimitedRecordParser() {
		return delimitedRecordParser;
	}

	public int getMaxInputRecordSize() {
		return maxInputRecordSize;
	}

	public String getIWHome() {
		return IWHome;
	}

	public String getJOB_ID() {
		return JOB_ID;
	}

	public String getARGUMENT() {
		return ARGUMENT;
	}

	public String getParameter() {
		return parameter;
	}

	public List<Column> getColumnList() {
		return columnList;
	}

	public int getNumberOfReceivers() {
		return numberOfReceivers;
	}

	public String getZookeeperHost() {
		return zookeeperHost;
	}

	public String getZookeperPort() {
		return zookeperPort;
	}

	public String getKafkaTopic() {
		return kafkaTopic;
	}

	public String getSparkAppName() {
		return sparkAppName;
	}

	public String getSparkMaster() {
		return sparkMaster;
	}

	public String getStorageFormat() {
		return storageFormat;
	}

	
	public int getBatchDurationInSeconds() {
		return batchDurationInSeconds;
	}

	public int getNoOfSecondaryPartitions() {
		return noOfSecondaryPartitions;
	}

	public String getInputRecordType() {
		return inputRecordType;
	}

	public ObjectId getJobid() {
		return jobid;
	}

	public ObjectId getTableId() {
		return tableId;
	}

	public DBObject getJobObject() {
		return jobObject;
	}

	public DBObject getTableObject() {
		return tableObject;
	}

	public DBObject getConfObject() {
		return confObject;
	}

	public String getMetadbURI() {
		return metadbURI;
	}

	public String getDefaultMetaDB() {
		return defaultMetaDB;
	}

	public List<String> getDateAndTimestampSqlTypes() {
		return dateAndTimestampTypes;
	}
	
	/**
	 * ja is assigned before setParams because setParams builds MetaDbUtil from this.ja, not from
	 * the parameter. Every failure, including an IWException thrown by a setter, is wrapped in a
	 * new IWException with the original as its cause.
	 */
	public StreamJobParams(JobArguments ja) {
		try{
			this.ja = ja;
			setParams(ja);
		}catch(Exception e){
			throw new IWException("Error parsing arguments ", e);
		}
		
	}
	
	public String getSecurityProtocal() {
		return securityProtocal;
	}

	public String getTrustStoreLocation() {
		return trustStoreLocation;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public String getKeyStoreLocation() {
		return keyStoreLocation;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public String getExtraKafkaParams() {
		return extraKafkaParams;
	}

	/**
	 * Runs the setters in a required order. Identifiers and arguments come first, then the stored
	 * documents, then the values derived from them.
	 */
	private void setParams(JobArguments ja) throws Exception{
		setJobID(ja.getJobid());
		setTableID(ja.getTableId());
		setMetaDBURI(ja.getMetadbURI());
		setMetaDB(ja.getDefaultMetaDB());
		setIWHome(ja.getIWHome());
		setNumberOfReceivers(ja.getNumberOfReceivers());
		setZookeperHost(ja.zookeeperHost);
		setZookeperPort(ja.zookeperPort);
		setSparkAppName(ja.getSparkAppName());

		// setJobObject and setTableObject look up the documents by jobid and tableId, so both IDs
		// must already be set above.
		MetaDbUtil store = new MetaDbUtil(this.ja);
		setJobObject(store);
		setTableObject(store);
		// Needs tableObject, because it reads that document's "source" ID to find the source
		// document.
		setHiveSchemaName(store,getTableObject());

		// Every setter below that takes getConfObject() depends on this step. If the table has no
		// ingestion_configuration, confObject is null and the containsField call in setSyncType
		// throws a NullPointerException, which the constructor wraps.
		setConfObject(getTableObject());
		// syncType must be set before setIsAppendMode, which calls equalsIgnoreCase on it.
		setSyncType(getConfObject());

		setHiveTableName(getTableObject());

		setInputRecordType(getConfObject());
		setColumnList(getTableObject());
		setKafkaTopic(getConfObject());
		setSparkMaster(ja.getSparkMaster());
		// storageFormat must be set before the three path setters below, which call toLowerCase on
		// it.
		setStorageFormat(getConfObject());
		setBatchDurationInSeconds(getConfObject());
		setNumberOfSecondaryPartitions(getConfObject());
		setOutPath(getTableObject(), getStorageFormat());
		setTargetPath(getTableObject(), getStorageFormat());
		setMergePath(getTableObject(), getStorageFormat());
		// From here on, most setters read a per-table advanced setting through IngestionConfig,
		// keyed by the job document and the table ID as a hex string, and use the given default
		// when the setting is absent.
		setDateAndTimestampTypes();
		setDefaultDateFormat();
		setDefaultTimestampFormat();
		setMaxInputRecordSize();
		setDelimitedRecordParser();
		setIsEncodedPartition();
		setIsReceiverBasedApproach();
		setBootStrapServers();
		setResetOffsetOnStartOfStreaming();
		setResetOffsetTo();
		setKafkaAutoCommit();
		setNumberOfRDDPartitions();
		setIsImpalSupport();
		setGroupMessages();
		setIsAppendMode();
		setJsonRecordParser();
		setReader();
		setErrorRecordPath(getTableObject());
		setIsBackPressureEnabled();
		setBackPressureInitialRate();
		setStreamBlockIntervalInMs();
		setStreamingReciverMaxRate();
		setKafkaMaxRatePerPartition();
		setExtraParams();
		setSecurityProtocol();
		setTrustStoreLocation();
		setTrustStorePassword();
		setKeyStoreLocation();
		setKeyStorePassword();
		setExtraKafkaParams();
		setKafkaGroupID();
		setKeySerializer();
		setKeyDeSerializer();
		setValueSerializer();
		setValueDeSerializer();
		setSaslMechanism();
		setJaasConf();
		setParseTimeAsLocalTime();
		setParseMillisInTimeStamp();
		setCSVNullSTring();
		setIgnoreExtraColumns();
		setIsTopicRegex(getConfObject());
		setUseGTE();
		setMoveFilesInListner();
		setHDP3Support();
	}

	/**
	 * Copies a global constant. Unlike the per-table setters, nothing in the job or table
	 * documents can override it.
	 */
	public void setHDP3Support() {
		this.HDP3Support = IWConstants.HDP3_SUPPORT_ENABLED;
	}

	private void setMoveFilesInListner() {
		this.moveFilesInListner = IngestionConfig.getBooleanFromTable(getJobObject(),getTableId().toHexString(),"MOVE_FILES_IN_LISTNER",false);
	}

	private void setUseGTE() {
		this.useGte = IngestionConfig.getBooleanFromTable(getJobObject(),getTableId().toHexString(),"USE_GTE_FOR_CDC",false);
	}

	/**
	 * A missing isTopicPattern key gives false. A present value is cast to Boolean, so a
	 * non-Boolean value throws ClassCastException and a stored null throws NullPointerException on
	 * unboxing.
	 */
	private void setIsTopicRegex(DBObject confObject) {
		if(confObject.containsField("isTopicPattern"))
			this.isTopicRegex = (Boolean)confObject.get("isTopicPattern");
		else
			this.isTopicRegex = false;
	}

	/**
	 * Defaults to true, so extra columns are ignored unless a table setting turns this off.
	 */
	private void setIgnoreExtraColumns() {
		this.ignoreExtraColumns = IngestionConfig.getBooleanFromTable(getJobObject(),getTableId().toHexString(),"IGNORE_EXTRA_COLUMNS_IF_ANY",true);
	}

	/**
	 * The default is the literal four-character text "NULL", not a Java null.
	 */
	private void setCSVNullSTring() {
		this.csvNullString = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"CSV_NULL_STRING","NULL");
	}

	private void setParseTimeAsLocalTime() {
		this.parseTimeAsLocalTime = IngestionConfig.getBooleanFromTable(getJobObject(),getTableId().toHexString(),"PARSE_TIME_AS_LOCALTIME",IWConstants.PARSE_TIME_AS_LOCALTIME_DEFAULT);
	}
	
	private void setParseMillisInTimeStamp() {
		this.parseMicroSecondsInTimeStamp = IngestionConfig.getBooleanFromTable(getJobObject(),getTableId().toHexString(),"CSV_PARSE_MICRO_SECONDS",IWConstants.CSV_PARSE_MICRO_SECONDS_DEFAULT);
	}

	private void setJaasConf() {
		// A null default leaves jaasConf null when the setting is unset; the same holds for
		// SASL_MECHANISM, SECURITY_PROTOCOL and the four SSL store settings below.
		this.jaasConf = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"JAAS_CONF",null);
	}

	private void setSaslMechanism() {
		this.saslMechanism = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"SASL_MECHANISM",null);
	}

	private void setValueDeSerializer() {
		// The four Kafka key and value (de)serializer defaults are Kafka's String serializer and
		// deserializer class names, stored as class-name strings.
		this.valueDeserializer =IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"KAFKA_VALUE_DESERIALIZER","org.apache.kafka.common.serialization.StringDeserializer");

	}

	private void setValueSerializer() {
		this.valueSerializer = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"KAFKA_VALUE_SERIALIZER","org.apache.kafka.common.serialization.StringSerializer");

	}

	private void setKeyDeSerializer() {
		this.keyDeserializer = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"KAFKA_KEY_DESERIALIZER","org.apache.kafka.common.serialization.StringDeserializer");

	}

	private void setKeySerializer() {
		this.keySerializer = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"KAFKA_KEY_SERIALIZER","org.apache.kafka.common.serialization.StringSerializer");
	}

	private void setKafkaGroupID() {
		// The default UUID is created on every construction, even when a group ID is configured.
		// Without a configured KAFKA_GROUP_ID, each new instance therefore gets a different
		// consumer group.
		this.kafkaGroupId = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"KAFKA_GROUP_ID",UUID.randomUUID().toString());
	}

	private void setSecurityProtocol() {
		this.securityProtocal = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"SECURITY_PROTOCOL",null);
	}

	private void setTrustStoreLocation() {
		this.trustStoreLocation = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"SSL_TRUST_STORE_LOCATION",null);
	}

	private void setTrustStorePassword() {
		this.trustStorePassword = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"SSL_TRUST_STORE_PASSWORD",null);

	}

	private void setKeyStoreLocation() {
		this.keyStoreLocation = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"SSL_KEY_STORE_LOCATION",null);


	}

	private void setKeyStorePassword() {
		this.keyStorePassword = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"SSL_KEY_STORE_PASSWORD",null);

	}

	private void setExtraKafkaParams() {
		// The empty-string default means callers receive "" rather than null when no extra Kafka
		// params are set; ADDITIONAL_STREAMING_CONFS below behaves the same way.
		this.extraKafkaParams = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"ADDITIONAL_KAFKA_PARAMS","");
		
	}

	private void setExtraParams() {
		this.extraParams = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"ADDITIONAL_STREAMING_CONFS","");
	}

	private void setIsBackPressureEnabled() {
		// The back-pressure defaults are enabled, an initial rate of 10000, a 200 ms block
		// interval, and a maximum of 15000 for both the receiver rate and the Kafka rate per
		// partition.
		this.isSparkBackPressureEnabled = IngestionConfig.getBooleanFromTable(getJobObject(),getTableId().toHexString(),"IS_SPARK_BACK_PRESSURE_ENABLED",true);
		
	}

	private void setBackPressureInitialRate() {
		this.backPressureInitialRate = IngestionConfig.getIntFromTable(getJobObject(),getTableId().toHexString(),"STREAMING_BACK_PRESSURE_INITIAL_RATE",10000);

	}

	private void setStreamBlockIntervalInMs() {
		this.streamBlockIntervalInMs = IngestionConfig.getIntFromTable(getJobObject(),getTableId().toHexString(),"STREAMING_BLOCK_INTERVAL_IN_MS",200);
		
	}

	private void setStreamingReciverMaxRate() {
		this.streamingReciverMaxRate = IngestionConfig.getIntFromTable(getJobObject(),getTableId().toHexString(),"STREAMING_RECEIVER_MAX_RATE",15000);
		
	}

	private void setKafkaMaxRatePerPartition() {
		this.kafkaMaxRatePerPartition = IngestionConfig.getIntFromTable(getJobObject(),getTableId().toHexString(),"STREAMING_KAFKA_MAX_RATE_PER_PARTITION",15000);
	}

	/**
	 * sync_type is mandatory. A missing key throws with the whole configuration document in the
	 * message, and a non-String value fails the cast.
	 */
	private void setSyncType(DBObject confObject) {
		if(confObject.containsField("sync_type")){
			this.syncType = (String) confObject.get("sync_type");
		}else{
			throw new IWException("Sync type not found in table configuration " + confObject.toString());
		}
	}

	private void setReader() {
		// Defaults to "KAFKA" when READ_MESSAGES_FROM is not set for the table.
		this.reader = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"READ_MESSAGES_FROM","KAFKA");
		
	}

	/**
	 * Append mode is the OR of the table's is_append_mode flag and an advanced-setting decision.
	 * For example, sync_type "FULL-LOAD" matches case-insensitively and gives true whatever the
	 * flags say. An incremental table with no is_append_mode key and INCREMENTAL_APPEND_MODE unset
	 * gives false. An incremental table with is_append_mode true gives true.
	 */
	private void setIsAppendMode() {
		boolean appendModeFromTableObject = false;
		DBObject conf = getConfObject();
		if (conf.containsField("is_append_mode")) {
			// The cast assumes a Boolean value. A stored null would throw a NullPointerException
			// on unboxing.
			appendModeFromTableObject = (Boolean) conf.get("is_append_mode");
		}
		
		boolean appendModeFromAdvancedConf = false;
		if (getSyncType().equalsIgnoreCase("full-load")) {
			appendModeFromAdvancedConf = true;
		}else{
			appendModeFromAdvancedConf = IngestionConfig
					.getBooleanFromTable(getJobObject(), getTableId().toHexString(), "INCREMENTAL_APPEND_MODE", false);
		}
		
		if(appendModeFromAdvancedConf || appendModeFromTableObject){
			this.isAppendMode = true;
		}else{
			this.isAppendMode= false;
		}
		
	}

	private void setGroupMessages() {
		this.groupMessages = IngestionConfig.getBooleanFromTable(getJobObject(),getTableId().toHexString(),"GROUP_KAFKA_MESSAGES",true);
	}

	private void setIsImpalSupport() {
		
		// The setting key is lower-case, unlike the other keys, and the default comes from a
		// global constant.
		this.isImplaSupport = IngestionConfig.getBooleanFromTable(getJobObject(),getTableId().toHexString(),"cdh_impala_support",IWConstants.CLOUDERA_IMPALA_SUPPORT);
	}

	private void setNumberOfRDDPartitions() {
		// -1 is the default that stands for no configured partition count.
		this.numberOfRddPartitions = IngestionConfig.getIntFromTable(getJobObject(), getTableId().toHexString(), "NUMBER_OF_RDD_PARTITIONS", -1);
	}

	private void setKafkaAutoCommit() {
		// Kept as the String "false" rather than a boolean, so callers receive the text exactly as
		// configured.
		this.kafkaAutoCommit = IngestionConfig.getStringFromTable(getJobObject(), getTableId().toHexString(), "KAFKA_AUTO_COMMIT", "false");
	}

	private void setResetOffsetTo() {
		// Defaults to "earliest" when no reset target is configured.
		this.resetOffsetTo = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"RESET_STREAMING_OFFSET_TO","earliest");

	}

	private void setResetOffsetOnStartOfStreaming() {
		this.resetOffsetOnStartOfStreaming = IngestionConfig.getBooleanFromTable(getJobObject(),getTableId().toHexString(),"RESET_OFFSET_ON_STREAMING_START",true);
	}

	private void setBootStrapServers() {
		this.bootStrapServers =  IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"BOOTSTRAP_SERVERS_WITH_PORT","");
	}

	private void setIsReceiverBasedApproach() {
		this.isReceiverBasedApproach = IngestionConfig.getBooleanFromTable(getJobObject(), getTableId().toHexString(),
                "USE_RECEIVER_BASED_APPROACH", false);
	}

	/**
	 * storageFormat is lower-cased before the StreamUtils call, so the stored format can be in any
	 * case. A null format throws a NullPointerException here.
	 */
	private void setMergePath(DBObject tableObject, String storageFormat) throws Exception {
		this.mergePath = StreamUtils.getTargetMergedPath(tableObject, storageFormat.toLowerCase());
	}

	private void setHiveTableName(DBObject tableObject) {
		this.hiveTableName = IWUtil.getHiveTableNameForTable(tableObject);
	}

	/**
	 * The "source" field is cast to ObjectId and fetched from the "sources" collection. A missing
	 * source throws IWException, which the constructor wraps a second time.
	 */
	private void setHiveSchemaName(MetaDbUtil store, DBObject tableObject) throws IOException {
		ObjectId sourceId = (ObjectId) tableObject.get("source");
		DBObject source = store.getObjectById("sources", sourceId);
		if(source == null)
			throw new IWException("Source for id "+ sourceId+ " does not exist");
		this.hiveSchemaName = HiveUtils.getHiveSchemaName(source);
	}

	private void setIsEncodedPartition() {
		// Unlike the per-table setters, this reads through getBooleanFromSource with the job
		// document only and no table ID.
		this.isEncodedPartition = IngestionConfig.getBooleanFromSource(getJobObject(),"ENCODE_PRIMARY_PARTITION",false); 
	}

	private void setTargetPath(DBObject tableObject, String storageFormat) throws Exception {
		this.targetPath = StreamUtils.getTargetPath(tableObject, storageFormat.toLowerCase());
		
	}
	
	private void setErrorRecordPath(DBObject tableObject) throws Exception {
		this.errorRecordPath = StreamUtils.getErrorRecordPath(tableObject);
	}

	/**
	 * The out path is computed from the table document alone; the storageFormat argument takes no
	 * part in it.
	 */
	private void setOutPath(DBObject tableObject, String storageFormat) throws Exception {
		this.outPath = StreamUtils.getOutPath(tableObject);
	}

	private void setDelimitedRecordParser() {
		this.delimitedRecordParser = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"CSV_PARSER_LIB",IWConstants.CSV_PARSER_LIB_DEFAULT);
	}

    private void setJsonRecordParser() {
		this.jsonRecordParser = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"JSON_PARSER_LIB","GSON");
	}

    
	private void setMaxInputRecordSize() {
		// The default is 64*1024*1024 = 67,108,864.
		this.maxInputRecordSize = IngestionConfig.getIntFromTable(getJobObject(),getTableId().toHexString(),"MAX_CSV_RECORD_SIZE",64*1024*1024);
	}

	private void setDefaultTimestampFormat() {
		// The default pattern carries six fractional-second digits, for example 2000-01-01
		// 00:00:00.000000.
		this.defaultTimestampFormat = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"STREAMING_JOB_DEFAULT_TIMESTAMP_FORMAT","yyyy-MM-dd HH:mm:ss.SSSSSS");
	}

	private void setDefaultDateFormat() {
		this.defaultDateFormat = IngestionConfig.getStringFromTable(getJobObject(),getTableId().toHexString(),"STREAMING_JOB_DEFAULT_DATE_FORMAT","yyyy-MM-dd");
	}

	/**
	 * The configured value is split on commas without trimming, and only tokens not already
	 * present are appended. For example, "93,A,A" yields ["91","93","A"], while " A" with a
	 * leading space is kept as a separate token. A null or empty setting leaves just the two base
	 * entries. A second call would append the base pair again.
	 */
	private void setDateAndTimestampTypes() {
		dateAndTimestampTypes.add("91");
		dateAndTimestampTypes.add("93");		
		String types = IngestionConfig.getStringFromTable(getJobObject(), getTableId().toHexString(),
				"DATE_AND_TIMESTAMP_SQL_TYPES", null);
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(types)) {
			String[] sqlTypes = types.split(",");
			for (String type : sqlTypes) {
				if (!dateAndTimestampTypes.contains(type))
					dateAndTimestampTypes.add(type);
			}
		}
	}

	private void setIWHome(String iwHome) {
		this.IWHome = iwHome;
	}

	private void setNumberOfSecondaryPartitions(DBObject confObject) throws Exception {
		// This and the three setters below delegate to StreamUtils, which reads the configuration
		// document; any exception they throw propagates to the constructor.
		this.noOfSecondaryPartitions = StreamUtils.getNumberOfSecondaryPartitions(confObject);
	}

	private void setBatchDurationInSeconds( DBObject confObject) throws Exception {
		this.batchDurationInSeconds = StreamUtils.getStreamDurationInSeconds(confObject);
	}

	private void setStorageFormat(DBObject confObject) throws Exception {
		this.storageFormat = StreamUtils.getStorageFormat(confObject);
	}

	private void setSparkMaster(String sparkMaster) throws Exception{
		this.sparkMaster = sparkMaster;
	}

	private void setSparkAppName(String sparkAppName) {
		this.sparkAppName = sparkAppName;
	}

	private void setKafkaTopic( DBObject confObject) throws Exception {
		this.kafkaTopic = StreamUtils.getKafkaTopic(confObject);
	}

	private void setZookeperPort(String zookeperPort) throws Exception{
		this.zookeperPort = zookeperPort;
	}

	private void setZookeperHost(String zookeeperHost) throws Exception {
		this.zookeeperHost = zookeeperHost;
	}

	private void setNumberOfReceivers(int numberOfReceivers) throws Exception {
		this.numberOfReceivers = numberOfReceivers;
	}

	private void setColumnList(DBObject tableObject) {
		// The column list is taken from the table document in query order, after setTableObject
		// has added its flag.
		this.columnList = IWUtil.getQueryOrderColumnsList(tableObject);
	}

	/**
	 * Public, yet it sets no default: a configuration without streaming_record_type makes
	 * construction fail. A non-String value fails the cast.
	 */
	public void setInputRecordType(DBObject confObject) {
		if(confObject.containsField("streaming_record_type"))
			this.inputRecordType = (String)confObject.get("streaming_record_type");
		else
			throw new IWException("Input record type is not specified");
	}

	private void setConfObject(DBObject tableObject) {
		// The cast to DBObject means the subdocument must be a document; an absent key yields
		// null.
		this.confObject = (DBObject) tableObject.get("ingestion_configuration");
	}

	private void setJobObject(MetaDbUtil store) {
		// The result is not checked for null. A missing job document surfaces later as a
		// NullPointerException in a setter that reads getJobObject(), which the constructor then
		// wraps.
		this.jobObject = store.getObjectById("jobs", jobid);
		
	}

	private void setTableObject(MetaDbUtil store) {
		this.tableObject = store.getObjectById("tables", tableId);
		// Adds change.target.timestamps=true to the loaded table document before it reaches the
		// path, column and Hive name helpers, so they see the flag. A missing table document makes
		// this put throw a NullPointerException.
		this.tableObject.put("change.target.timestamps", true);
		
	}

	private void setMetaDB(String defaultMetaDB) {
		this.defaultMetaDB =  defaultMetaDB;
	}

	private void setMetaDBURI(String metadbURI) {
		this.metadbURI = metadbURI;
	}

	private void setTableID(ObjectId tableID) {
		this.tableId = tableID;
	}

	private void setJobID(ObjectId jobID) {
		this.jobid = jobID;
	}

}
