package infoworks.tools.spark;

/** Stand-in for the platform library (not served by any registry). */
public enum StreamingJobStatus {
    RUNNING, STOPPED, FAILED
}
