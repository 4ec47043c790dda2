package io.infoworks.platform.notification.common.model.message;

import io.infoworks.platform.common.core.EntityType;
import io.infoworks.platform.notification.common.model.JobStatus;

/** Stand-in for the platform library (not served by any registry): a notification's summary. */
public class Summary {

    private String entityId;
    private String entityName;
    private EntityType entityType;
    private String jobName;
    private JobStatus jobStatus;
    private String jobUrl;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public void setJobUrl(String jobUrl) {
        this.jobUrl = jobUrl;
    }

    @Override
    public String toString() {
        return "{entity " + entityType + " " + entityName + " (" + entityId + "), job " + jobName + " " + jobStatus
                + ", " + jobUrl + "}";
    }
}
