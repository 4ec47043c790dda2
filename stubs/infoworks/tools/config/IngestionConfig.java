package infoworks.tools.config;

import com.mongodb.DBObject;

/**
 * Stand-in for the platform library (not served by any registry): the advanced settings a job
 * document carries. Layout: job.configurations.tables.&lt;table id hex&gt;.&lt;KEY&gt; for a table and
 * job.configurations.source.&lt;KEY&gt; for the source; an absent key gives the default.
 */
public class IngestionConfig {

    public static String getStringFromTable(DBObject jobObject, String tableId, String key, String defaultValue) {
        Object value = get(jobObject, "tables", tableId, key);
        return value == null ? defaultValue : value.toString();
    }

    public static boolean getBooleanFromTable(DBObject jobObject, String tableId, String key, boolean defaultValue) {
        Object value = get(jobObject, "tables", tableId, key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    public static int getIntFromTable(DBObject jobObject, String tableId, String key, int defaultValue) {
        Object value = get(jobObject, "tables", tableId, key);
        return value == null ? defaultValue : Integer.parseInt(value.toString());
    }

    public static boolean getBooleanFromSource(DBObject jobObject, String key, boolean defaultValue) {
        Object value = get(jobObject, "source", key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    private static Object get(DBObject jobObject, String... path) {
        Object node = jobObject == null ? null : jobObject.get("configurations");
        for (String name : path) {
            if (!(node instanceof DBObject)) {
                return null;
            }
            node = ((DBObject) node).get(name);
        }
        return node;
    }
}
