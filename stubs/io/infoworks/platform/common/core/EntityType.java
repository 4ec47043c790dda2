package io.infoworks.platform.common.core;

/** Stand-in for the platform library (not served by any registry). */
public enum EntityType {
    source, table
}
