package infoworks.tools.config;

import com.mongodb.DBObject;

import infoworks.tools.mongodb.store;

import org.bson.types.ObjectId;

/**
 * Stand-in for the platform library (not served by any registry): the job and source documents
 * of the running job, loaded from the metadata store and kept for the process.
 */
public class IngestionGlobalParams {

    private static String jobId;
    private static String sourceId;
    private static DBObject jobObject;
    private static DBObject sourceObj;

    public static void setParams(String jobIdHex, String sourceIdHex) {
        jobId = jobIdHex;
        sourceId = sourceIdHex;
    }

    public static void setJobObject() {
        jobObject = store.findById("jobs", new ObjectId(jobId));
    }

    public static void setSourceObj() {
        sourceObj = store.findById("sources", new ObjectId(sourceId));
    }
}
