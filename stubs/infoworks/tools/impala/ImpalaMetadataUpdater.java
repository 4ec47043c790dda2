package infoworks.tools.impala;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's Impala metadata refresh; Impala is a server that is not rebuilt
 * here, so the statements are logged, not sent.
 */
public class ImpalaMetadataUpdater {

    private static final Logger LOG = LoggerFactory.getLogger(ImpalaMetadataUpdater.class);

    private final ImpalaJDBCHelper helper;
    private final String mode;

    public ImpalaMetadataUpdater(ImpalaJDBCHelper helper, String mode) {
        this.helper = helper;
        this.mode = mode;
    }

    public void invalidateMetadata(List<String> tables) {
        for (String table : tables) {
            LOG.info("Job " + helper.jobId + " (" + helper.jobType + ", " + mode + ") would send: INVALIDATE METADATA "
                    + helper.schema + "." + table);
        }
    }
}
