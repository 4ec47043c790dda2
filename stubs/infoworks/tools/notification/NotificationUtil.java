package infoworks.tools.notification;

import io.infoworks.platform.common.core.EntityJobType;
import io.infoworks.platform.common.core.EntityType;
import io.infoworks.platform.notification.common.model.EventMessage;
import io.infoworks.platform.notification.common.model.JobStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's notification service, a host that is not rebuilt here: it logs
 * each event it receives.
 */
public class NotificationUtil {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationUtil.class);

    public static String delegationToken;

    public static void publishEvent(String jobId, String entityId, EntityType entityType, EntityJobType entityJobType,
                                    JobStatus jobStatus, EventMessage message) {
        LOG.info("Notification for job " + jobId + " on " + entityType + " " + entityId + " (" + entityJobType + ", "
                + jobStatus + "): " + message);
    }
}
