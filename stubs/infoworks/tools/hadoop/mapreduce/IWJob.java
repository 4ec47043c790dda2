package infoworks.tools.hadoop.mapreduce;

/** Stand-in for the platform library (not served by any registry). */
public class IWJob {

    public enum JOB_TYPE {
        CRAWL
    }
}
