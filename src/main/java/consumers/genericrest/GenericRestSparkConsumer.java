/*
 * Runs a REST ingestion job for one table by driving a GenericRestUtility built from the table and
 * source configuration objects. Both run paths first check authentication and then load the fetch
 * configuration; run then copies a full load to HDFS, while cdcRun delegates to the CDC wrapper.
 * getSparkSession provides the shared Hive-enabled session, and main runs a full load from a local
 * JSON file.
 */
package consumers.genericrest;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.FileReader;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;
import org.json.simple.parser.JSONParser;

public class GenericRestSparkConsumer {

	DBObject tableObject;
	
	DBObject sourceObject;
	
	public static SparkSession getSparkSession() {
		SparkConf conf = new SparkConf();
		// userClassPathFirst makes the application's jars take precedence over Spark's own jars on
		// both the driver and the executors.
		conf.setAppName("IWX Data Crawl ").set("spark.sql.orc.enabled", "true");
		conf.set("spark.shuffle.service.enabled", "true");
		// Dynamic allocation needs the external shuffle service enabled above, so executors can be
		// released without losing shuffle files.
		conf.set("spark.dynamicAllocation.enabled", "true");
		conf.set("spark.executor.userClassPathFirst", "true");
		conf.set("spark.driver.userClassPathFirst", "true");
		// getOrCreate returns an already active session if one exists in the JVM, in which case
		// some of these settings may not take effect.
		SparkSession sparkSession = SparkSession.builder().enableHiveSupport().config(conf).getOrCreate();
		return sparkSession;
	}
	
	public GenericRestSparkConsumer(DBObject tableObject, DBObject sourceObject) {
		this.tableObject = tableObject;
		this.sourceObject = sourceObject;
	}
	
	public void run(){
		GenericRestUtility restUtility = new GenericRestUtility(sourceObject, tableObject);
		restUtility.testAuth(sourceObject);
		restUtility.getDataFetchConfiguration(tableObject);
		// The "full_load" tag tells the copy step which load type it is running.
		restUtility.copyRestDataToHDFS(sourceObject, tableObject, "full_load");
	}
	
	public void cdcRun(){
		GenericRestUtility restUtility = new GenericRestUtility(sourceObject, tableObject);
		restUtility.testAuth(sourceObject);
		restUtility.getDataFetchConfiguration(tableObject);
		restUtility.cdcWrapper(sourceObject, tableObject);
	}

	public static void main(String[] args) {
		try (FileReader fileReader = new FileReader("/Users/devuser/Development/workspace/rest_mongo.json")) {
			JSONParser jsonParser = new JSONParser();
			Object obj = jsonParser.parse(fileReader);
			
			// The json-simple object's text form is parsed again by the MongoDB JSON parser to get
			// DBObjects, from which "table" and "source" are read.
			DBObject commandObject = (DBObject) JSON.parse(obj.toString());
			DBObject tableObj = (DBObject) commandObject.get("table");
			DBObject sourceObject = (DBObject) commandObject.get("source");
			
			GenericRestSparkConsumer consumer = new GenericRestSparkConsumer(tableObj, sourceObject);
			consumer.run();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		
	}
}
