package infoworks.tools.impala;

/**
 * Stand-in for the platform's Impala connection; Impala is a server that is not rebuilt here.
 */
public class ImpalaJDBCHelper {

    final String schema;
    final String jobId;
    final String jobType;

    public ImpalaJDBCHelper(String schema, String jobId, String jobType) {
        this.schema = schema;
        this.jobId = jobId;
        this.jobType = jobType;
    }
}
