package infoworks.tools.utils;

/** Stand-in for the platform library (not served by any registry). */
public class MergeOnReadUtils {

    /** The CDC table of a table carries the "cdc_" prefix, as the REST jobs name it too. */
    public static String getCDCTableName(String tableName) {
        return "cdc_" + tableName;
    }
}
