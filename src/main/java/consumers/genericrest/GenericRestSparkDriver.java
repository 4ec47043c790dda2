/*
 * Entry point that reads a JSON job configuration from a Hadoop-compatible filesystem and starts
 * either a full crawl or a CDC run. args[0] holds the job type and args[1] holds the config path.
 * The "table" and "source" sections are passed to GenericRestSparkConsumer, and the job type
 * selects which run method is called.
 */
package consumers.genericrest;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class is reponsible to trigger the job which is to read the data from the REST source 
 * and trigger CDC/Crawl as specified by the job type. 
 * 
 */
public class GenericRestSparkDriver implements Serializable {

	private static final Logger LOG = LoggerFactory.getLogger(GenericRestSparkDriver.class);

	/**
	 * Requires at least two arguments; fewer throw ArrayIndexOutOfBoundsException before anything
	 * is read.
	 */
	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		Path path = new Path(args[1]);
		// The filesystem is chosen from the path's scheme, so an HDFS path or a local path both
		// work.
		FileSystem fs = path.getFileSystem(conf);
		String jobtype = args[0];
		String JsonCommandArgument;
		try (InputStream configStream = fs.open(path)) {
			JsonCommandArgument = IOUtils.toString(configStream);
		}
		System.out.println("JsonCommandArgument " + JsonCommandArgument);
		DBObject commandObject = (DBObject) JSON.parse(JsonCommandArgument);
		DBObject tableObject = (DBObject) commandObject.get("table");
		DBObject sourceObject = (DBObject) commandObject.get("source");
		// The table section must contain ingestion_configuration; without it the value is null and
		// containsField throws.
		DBObject ingestion_configuration = (DBObject) tableObject.get("ingestion_configuration");
		boolean isAppendMode = false;
		if (ingestion_configuration.containsField("is_append_mode")) {
			// The cast needs a JSON boolean; a quoted "true" throws ClassCastException.
			isAppendMode = (Boolean) ingestion_configuration.get("is_append_mode");
		}

		GenericRestSparkConsumer consumer = new GenericRestSparkConsumer(tableObject, sourceObject);

		// Only these two job types, compared ignoring case, run a full load; any other value,
		// including an unknown one, goes to the CDC path.
		if (jobtype.equalsIgnoreCase("source_semistructured_crawl")
				|| jobtype.equalsIgnoreCase("source_semistructured_append")) {
			consumer.run();
		} else {
			consumer.cdcRun();
		}
	}
}
