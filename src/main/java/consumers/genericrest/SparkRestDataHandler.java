/*
 * Parses one flat JSON string into a Spark dataset, adds a hashed row id from the configured
 * natural keys and a current-timestamp column, appends the rows under an HDFS path from the
 * table's configuration, and registers an external Hive table over that directory. writeToHdfs
 * writes the merged copy and writeCDCataToHdfs the "cdc_" copy. Each then hands its configured
 * writer and schema to DataWriteUtil with the history path. The source document supplies the Hive
 * schema, and the table document supplies the path and, through its ingestion_configuration
 * subdocument, the table name, storage format, partition keys and natural keys. Any method that
 * touches spark needs init to have run, and both write methods call it themselves.
 */
package consumers.genericrest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.expressions.Expression;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkRestDataHandler {

	private static final Logger LOG = LoggerFactory.getLogger(SparkRestDataHandler.class);

	
	/**
	 * Field names looked up in the configuration documents. partition_key holds a list of
	 * subdocuments, each carrying partition_key_column, while natural_key holds a plain list of
	 * column names.
	 */
	private static final String INGESTION_CONFIGURATION_KEY= "ingestion_configuration";
	
	private static final String PARTITION_KEY= "partition_key";
		
	private static final String PRIMARY_PARTITION_NAME_KEY= "partition_key_column";

	private static final String HDFS_PATH_KEY= "hdfs_path";
	
	private static final String HIVE_TABLE_NAME_KEY= "hive_table_name";
	
	private static final String HIVE_SCHEMA_NAME_KEY= "hive_schema";
	
	private static final String NATURAL_KEY= "natural_key";
	
	SparkConf conf;
	/**
	 * Assigned by init; spark stays null until then, so the SQL helpers below fail if used first.
	 */
	SparkSession spark;
	ObjectMapper objectMapper;

	/**
	 * Runs again on every write call, replacing objectMapper with a new one each time.
	 */
	public void init() {

		spark = GenericRestSparkConsumer.getSparkSession();
		objectMapper= new ObjectMapper();

	}
	
	
	/**
	 * The whole string becomes one RDD element, and Spark's JSON reader parses each element as one
	 * document; a top-level array yields one row per element.
	 */
	public void writeToHdfs(DBObject sourceObject, DBObject tableObject, String jsonFlatData, StructType jsonSchema) {
		init();
		LOG.info("json data is "+jsonFlatData);
		List<String> jsonData= Arrays.asList(jsonFlatData);
		JavaRDD<String> parallelize = new JavaSparkContext(spark.sparkContext()).parallelize(jsonData);
        
		Dataset<Row> data = spark.read().json(parallelize);
		List<String> naturalKeyList= getNaturalKeys(tableObject);
		List<String> primaryPartitionKeys= getPrimaryPartitionKeys(tableObject);		
		String targetHdfsPath= getHDFSPath(tableObject);

		
		// ziw_row_id is added only when natural keys exist; without them the column is absent from
		// the schema and therefore from the Hive DDL too.
		if (naturalKeyList.size() > 0) {
			data= data.withColumn("ziw_row_id",
					new Column(getExpressionFromColumnString(getRowIdExpr(naturalKeyList))));

		}
		

		// Added before the schema is captured, so the table definition includes this column and
		// any row id.
		data = data.withColumn("ZIW_TARGET_END_TIMESTAMP".toLowerCase(), functions.current_timestamp());
		StructType schema = data.schema();
		
		LOG.info(schema.toString());
		
		String hiveTableName = getHiveTableName(tableObject);		
		String schemaName = getHiveSchemaName(sourceObject);
		DataFrameWriter<Row> writer = data.write();
		String storageFormat = getStorageFormat(tableObject);
		// partitionBy updates this same writer, so its return value can be ignored; partition
		// values become directory levels such as merged/col=value/.
		if (primaryPartitionKeys.size() > 0) {
			writer.partitionBy(primaryPartitionKeys.toArray(new String[primaryPartitionKeys.size()]));
		}
		String archiveLocation= getHistoryHDFSPath(tableObject);
		// Append mode leaves files from earlier runs in place; the format name is uppercased, e.g.
		// parquet becomes PARQUET.
		writer.mode("append").format(storageFormat.toUpperCase()).save(targetHdfsPath);
		createTable(schemaName, hiveTableName, primaryPartitionKeys, storageFormat, targetHdfsPath, schema);
		// The statement is rebuilt here only to log it; createTable has already run its own copy.
		String sql= createTableStatement(schemaName, hiveTableName, primaryPartitionKeys, storageFormat, targetHdfsPath, schema);
		LOG.info("main table sql is "+ sql);

		// The writer already carries append mode, format and partitioning; false marks this as the
		// merged call, while the CDC path passes true.
		DataWriteUtil.writeToArchiveTable(spark, schemaName, hiveTableName, storageFormat.toUpperCase(), archiveLocation, writer, schema, primaryPartitionKeys,false);

	}
	 
	
	/**
	 * Turns a null into the text NULL, e.g. id gives nvl(cast(id as string),"NULL"); the name is
	 * inserted without quoting.
	 */
	public String keyexpr(String key) {
		String expr = String.format("nvl(cast(%s as string),\"NULL\")", key);
		return expr;

	}

	/**
	 * Keys [a, b] give MD5(concat_ws(":##:",nvl(cast(a as string),"NULL"),nvl(cast(b as
	 * string),"NULL"))), so a=1, b=null hashes the text 1:##:NULL. Key order changes the hash.
	 */
	public String getRowIdExpr(List<String> naturalKeys) {
		List<String> keyExpressions = new ArrayList<>();
		for (String naturalKey : naturalKeys) {
			keyExpressions.add(keyexpr(naturalKey));
		}
		String expr = String.format("MD5(concat_ws(\":##:\",%s))", String.join(",", keyExpressions));
		return expr;

	}

	/**
	 * Uses the session's SQL parser so functions like MD5 and nvl resolve; any parse failure is
	 * rethrown as IllegalArgumentException.
	 */
	public Expression getExpressionFromColumnString(String StringExpression) {
		try {
			return spark.sessionState().sqlParser().parseExpression(StringExpression);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}

	}
	
	/**
	 * Follows writeToHdfs step by step but writes under the cdc directory and registers
	 * cdc_<table>, while the archive call still gets the plain table name.
	 */
	public void writeCDCataToHdfs(DBObject sourceObject, DBObject tableObject, String jsonFlatData, StructType jsonSchema) {
		init();
		LOG.info("json data is "+jsonFlatData);
		List<String> jsonData= Arrays.asList(jsonFlatData);
		JavaRDD<String> parallelize = new JavaSparkContext(spark.sparkContext()).parallelize(jsonData);
        
		Dataset<Row> data = spark.read().json(parallelize);

		List<String> primaryPartitionKeys= getPrimaryPartitionKeys(tableObject);
		List<String> naturalKeyList= getNaturalKeys(tableObject);
		String targetHdfsPath= getCDCHDFSPath(tableObject);
		if (naturalKeyList.size() > 0) {
			data= data.withColumn("ziw_row_id",
					new Column(getExpressionFromColumnString(getRowIdExpr(naturalKeyList))));

		}
		
                data = data.withColumn("ZIW_TARGET_END_TIMESTAMP".toLowerCase(), functions.current_timestamp());
		StructType schema = data.schema();
		String hiveTableName = getHiveTableName(tableObject);		
		String schemaName = getHiveSchemaName(sourceObject);
		DataFrameWriter<Row> writer = data.write();
		String storageFormat = getStorageFormat(tableObject);
		if (primaryPartitionKeys.size() > 0) {
			writer.partitionBy(primaryPartitionKeys.toArray(new String[primaryPartitionKeys.size()]));
		}
		
		writer.mode("append").format(storageFormat.toUpperCase()).save(targetHdfsPath);
		createTable(schemaName, "cdc_"+hiveTableName, primaryPartitionKeys, storageFormat, targetHdfsPath, schema);
		String sql= createTableStatement(schemaName, "cdc_"+hiveTableName, primaryPartitionKeys, storageFormat, targetHdfsPath, schema);
		LOG.info("cdc sql is "+ sql);
		String archiveLocation= getHistoryHDFSPath(tableObject);

		DataWriteUtil.writeToArchiveTable(spark, schemaName, hiveTableName, storageFormat.toUpperCase(), archiveLocation, writer, schema, primaryPartitionKeys,true);

	}
	
	
	/**
	 * Returns an empty list when partition_key is missing; ingestion_configuration must exist, and
	 * each entry must be a subdocument with partition_key_column.
	 */
	public List<String> getPrimaryPartitionKeys(DBObject tableObject) {
		List<String> primaryPartitionKeys= new ArrayList<>();
		DBObject ingestionConfiguration= (DBObject) tableObject.get(INGESTION_CONFIGURATION_KEY);
		if (ingestionConfiguration.containsField(PARTITION_KEY)) {
			BasicDBList partitionList = (BasicDBList) ingestionConfiguration.get(PARTITION_KEY);

			for (Object object : partitionList) {
				String primaryPartitionColumnName = ((DBObject) object).get(PRIMARY_PARTITION_NAME_KEY).toString();
				primaryPartitionKeys.add(primaryPartitionColumnName);

			}

		}
		
		return primaryPartitionKeys;
	}
	
	/**
	 * Entries are used through toString directly, and their order sets the order of the row-id
	 * hash inputs.
	 */
	public List<String> getNaturalKeys(DBObject tableObject) {
		List<String> naturalKeys= new ArrayList<>();
		DBObject ingestionConfiguration= (DBObject) tableObject.get(INGESTION_CONFIGURATION_KEY);
		if (ingestionConfiguration.containsField(NATURAL_KEY)) {
			BasicDBList naturalKeyList = (BasicDBList) ingestionConfiguration.get(NATURAL_KEY);

			for (Object object : naturalKeyList) {
				String naturalKeyColumnName= object.toString();
				naturalKeys.add(naturalKeyColumnName);

			}

		}
		
		return naturalKeys;
	}
	
	
	/**
	 * For hdfs_path /data/t this returns /data/t/merged/; the cdc and history variants below use
	 * the same pattern with their own suffix.
	 */
	public String getHDFSPath(DBObject tableObject) {
		String hdfsPath= tableObject.get(HDFS_PATH_KEY).toString();
		LOG.info("hdfs path is "+hdfsPath);
		return String.format("%s/merged/", hdfsPath);
		
	}
	
	public String getCDCHDFSPath(DBObject tableObject) {
		String hdfsPath= tableObject.get(HDFS_PATH_KEY).toString();
		return String.format("%s/cdc/", hdfsPath);
		
	}
	
	public String getHistoryHDFSPath(DBObject tableObject) {
		String hdfsPath= tableObject.get(HDFS_PATH_KEY).toString();
		return String.format("%s/history/", hdfsPath);
		
	}
	
	/**
	 * The same value serves as the Spark write format and, unchanged in case, in STORED AS.
	 */
	public String getStorageFormat(DBObject tableObject) {
		DBObject ingestionConfiguration= (DBObject) tableObject.get(INGESTION_CONFIGURATION_KEY);
		String storageFormat= ingestionConfiguration.get("storage_format").toString();
		return storageFormat;

	}
	
	/**
	 * Builds an ordered list of statements (schema, drop, create, then partition step when
	 * partitioned) and runs each through spark.sql. An empty table name runs nothing. A failure is
	 * wrapped in RuntimeException, and statements that already ran are not undone.
	 */
	private  void createTable(String schemaName, String tableName,List<String> partitionColumns, String storageFormat, String targetLocation, StructType dfschema) {
		try {
			if (StringUtils.isNotEmpty(tableName)) {				
				List<String> sqls = new ArrayList<>();
				DataWriteUtil.createTargetSchema(schemaName, sqls);
				DataWriteUtil.dropTableIfExists(schemaName, tableName, sqls);
				sqls.add(createTableStatement(schemaName, tableName, partitionColumns, storageFormat, targetLocation, dfschema));
			    if (partitionColumns.size() > 0) {
			    	DataWriteUtil.addPartitions(schemaName,tableName,sqls);
			    	
			    }

				for (String sql : sqls) {
					spark.sql(sql);
				}
				}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}
	
	
	/**
	 * Doubles inner backticks before wrapping, e.g. a`b becomes `a``b`.
	 */
	private static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	/**
	 * Matches case-insensitively, so a configured ID matches a field named id.
	 */
	private boolean containsPrimaryKey(List<String> primaryPartitionKeys, StructField field) {
		for (String colName : primaryPartitionKeys) {
			if (field.name().equalsIgnoreCase(colName)) {
				return true;
			}
		}
		return false;

	}
	
	public String getHiveTableName(DBObject tableObject) {
		DBObject ingestionConfiguration= (DBObject) tableObject.get(INGESTION_CONFIGURATION_KEY);
		String tableName= ingestionConfiguration.get(HIVE_TABLE_NAME_KEY).toString();
		return tableName;
	}
	public String getHiveSchemaName(DBObject sourceObject) {
		String hiveSchemaName= sourceObject.get(HIVE_SCHEMA_NAME_KEY).toString();
		return hiveSchemaName;
	}
	
	/**
	 * Creates the database rather than the schema, adds the msck setting and runs a repair only
	 * for partitioned tables; nothing here is dropped or executed.
	 */
	public List<String> getCreateStmts(String hiveSchemaName, String hiveTableName, String storageFormat,
			List<String> primaryPartitionKeys, StructType schema, String tablePath) {
		List<String> sqlStmts = new ArrayList<>();
		sqlStmts.add(getCreateDatabaseString(hiveSchemaName));
		String createTableQuery = createTableStatement(hiveSchemaName, hiveTableName, primaryPartitionKeys, storageFormat, tablePath,
				schema);
		sqlStmts.add(createTableQuery);
		sqlStmts.add(getMSCKConf());
		if (primaryPartitionKeys.size() > 0) {
			sqlStmts.add(getMSCKRepairStmt(hiveSchemaName, hiveTableName));
		}
		return sqlStmts;
	}
	

	public String getCreateDatabaseString(String schemaName) {
		return String.format("CREATE DATABASE IF NOT EXISTS %s", schemaName);
	}

	public String getMSCKConf() {
		return "set hive.msck.path.validation=ignore";
	}



	public String getMSCKRepairStmt(String schemaName, String tableName) {
		return String.format("msck repair table %s.%s", schemaName, tableName);
	}
	
	
	
	/**
	 * Example: fields x string, id long, ts timestamp with partition column id, schema s, table t
	 * give CREATE EXTERNAL TABLE s.t ( `x` STRING,`ts` TIMESTAMP) PARTITIONED BY (`id` BIGINT)
	 * STORED AS parquet LOCATION '/p/merged/'.
	 */
	private  String createTableStatement(String schemaName, String tableName, List<String> partitionColumns, String storageFormat, String targetLocation, StructType dfschema) {
		try {
			if (StringUtils.isNotEmpty(schemaName)) {
				tableName = schemaName + "." + tableName;
			}
			    List<String> primaryPartitionFields  = new ArrayList<>();

				StringBuilder query = new StringBuilder();

				query.append("CREATE EXTERNAL TABLE ").append(tableName);
				query.append(" ( ");
				List<String> cols = new ArrayList<>();
				StructField[] fields = dfschema.fields();
				for (StructField fld : fields) {
					// Partition columns are kept out of the column list because Hive declares them
					// only in PARTITIONED BY.
					if (!containsPrimaryKey(partitionColumns, fld)) {
						cols.add(quoteIdentifier(fld.name()) + " " + fld.dataType().sql());
					}


				}
				// Looping over the configured columns first keeps their order in PARTITIONED BY; a
				// configured name matching no field is left out.
				for(String partitionColumn: partitionColumns) {
					for (StructField fld : fields) {
						if (partitionColumn.equalsIgnoreCase(fld.name())){
							primaryPartitionFields.add(quoteIdentifier(fld.name())+ " " + fld.dataType().sql());
						}

					}
				}
				query.append(String.join(",", cols)).append(")");
				if (partitionColumns.size() > 0) {
					query.append(" PARTITIONED BY ").append("(").append(String.join(",", primaryPartitionFields))
							.append(") ");
					

				}
				query.append("STORED AS ").append(storageFormat);

				query.append(" LOCATION ").append("'").append(targetLocation).append("'");

				return query.toString();

			
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 

	}
	
	
	
	
}
