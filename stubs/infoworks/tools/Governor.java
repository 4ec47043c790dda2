package infoworks.tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's job governor, a host that is not rebuilt here: it logs the stage
 * changes it receives.
 */
public class Governor {

    private static final Logger LOG = LoggerFactory.getLogger(Governor.class);

    public static void tableStageDelta(String jobId, String tableId) {
        LOG.info("Job " + jobId + ": table " + tableId + " entered the delta stage");
    }

    public static void tableStageDeltaCompleted(String jobId, String tableId) {
        LOG.info("Job " + jobId + ": table " + tableId + " completed the delta stage");
    }
}
