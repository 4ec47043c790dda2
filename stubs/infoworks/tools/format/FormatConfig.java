package infoworks.tools.format;

/**
 * Stand-in for the platform library (not served by any registry): under IMPALA_SUPPORT date
 * columns are stored as timestamps.
 */
public enum FormatConfig {
    DEFAULT, IMPALA_SUPPORT
}
