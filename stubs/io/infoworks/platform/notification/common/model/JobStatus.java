package io.infoworks.platform.notification.common.model;

/** Stand-in for the platform library (not served by any registry). */
public enum JobStatus {
    SUCCESS, FAILED
}
