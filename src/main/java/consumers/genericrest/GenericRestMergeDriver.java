package consumers.genericrest;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class acts as the driver for Spark submit. This class is also 
 * responsible for merging the delta data into the main table. 
 * 
 */
public class GenericRestMergeDriver implements Serializable {

	private static final Logger LOG = LoggerFactory.getLogger(GenericRestMergeDriver.class);

	/**
	 * This method executes business logic on how to merge the new data with
	 * existing data and it writes merged data in target path
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		// Config always comes from this fixed path, resolved on the default filesystem of the
		// Hadoop configuration.
		Path path = new Path("/tmp/app.json");
		FileSystem fs = path.getFileSystem(conf);
		String JsonCommandArgument;
		try (InputStream configStream = fs.open(path)) {
			JsonCommandArgument = IOUtils.toString(configStream);
		}
		LOG.info("JsonCommandArgument " + JsonCommandArgument);
		// The parsed config must hold "table" and "source" objects.
		DBObject commandObject = (DBObject) JSON.parse(JsonCommandArgument);
		DBObject tableObject = (DBObject) commandObject.get("table");
		DBObject sourceObject = (DBObject) commandObject.get("source");

		SparkRestDataHandler handler = new SparkRestDataHandler();
		handler.getPrimaryPartitionKeys(tableObject);
		
		// Positional arguments: main path, change path, merge output path, storage format, natural
		// key, merge column; fewer than six fails here.
		String mainTableCompletePath = args[0];
		String changeTableCompletePath = args[1];
		String mergeTableCompletePath = args[2];
		String storageFormat = args[3];
		String naturalKey = args[4];
		String mergeColumn = args[5];
		
		SparkMergeUtils mergeUtils = new SparkMergeUtils();
		SparkSession sparkSession = GenericRestSparkConsumer.getSparkSession();
	
		Dataset<Row> mergedDS = mergeUtils.executeMerge(mainTableCompletePath, changeTableCompletePath, sparkSession, naturalKey, storageFormat, mergeColumn) ;
		DataFrameWriter<Row> writer = mergedDS.write();
		// Append mode: running again with the same output path adds the merged rows a second time.
		writer.mode("append").format(storageFormat).save(mergeTableCompletePath);
		
	}
	
}
