package infoworks.tools.utils;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import infoworks.tools.dao.Column;
import infoworks.tools.mongodb.store;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * Stand-in for the platform library (not served by any registry): table document helpers. A
 * table's columns are its "columns" documents in order, followed by the ZIW audit columns that
 * the platform adds to every table.
 */
public class IWUtil {

    private static final Object[][] AUDIT_COLUMNS = {
            {"ZIW_ROW_ID", Types.VARCHAR},
            {"ZIW_SOURCE_START_TIMESTAMP", Types.TIMESTAMP}, {"ZIW_TARGET_START_TIMESTAMP", Types.TIMESTAMP},
            {"ZIW_SOURCE_END_TIMESTAMP", Types.TIMESTAMP}, {"ZIW_TARGET_END_TIMESTAMP", Types.TIMESTAMP},
            {"ZIW_SOURCE_START_DATE", Types.DATE}, {"ZIW_TARGET_START_DATE", Types.DATE},
            {"ZIW_SOURCE_END_DATE", Types.DATE}, {"ZIW_TARGET_END_DATE", Types.DATE},
            {"ZIW_ACTIVE", Types.VARCHAR}, {"ZIW_IS_DELETED", Types.VARCHAR}, {"ZIW_STATUS_FLAG", Types.VARCHAR}};

    public static List<Column> getQueryOrderColumnsList(DBObject table) {
        List<Column> columns = new ArrayList<>();
        BasicDBList docs = (BasicDBList) table.get("columns");
        if (docs != null) {
            for (Object doc : docs) {
                columns.add(new Column((DBObject) doc));
            }
        }
        for (Object[] audit : AUDIT_COLUMNS) {
            columns.add(new Column((String) audit[0], (Integer) audit[1]));
        }
        return columns;
    }

    public static String getHiveTableNameForTable(DBObject table) {
        return (String) ingestionConfiguration(table).get("hive_table_name");
    }

    /** ingestion_configuration.natural_key, empty when absent. */
    public static List<String> naturalKeyFromTable(DBObject table) {
        List<String> keys = new ArrayList<>();
        BasicDBList list = (BasicDBList) ingestionConfiguration(table).get("natural_key");
        if (list != null) {
            for (Object key : list) {
                keys.add(key.toString());
            }
        }
        return keys;
    }

    /** The partition_key_column of each ingestion_configuration.partition_key entry, in order. */
    public static List<String> partitionKey(DBObject table) {
        List<String> keys = new ArrayList<>();
        BasicDBList list = (BasicDBList) ingestionConfiguration(table).get("partition_key");
        if (list != null) {
            for (Object key : list) {
                keys.add(((DBObject) key).get("partition_key_column").toString());
            }
        }
        return keys;
    }

    /** Keeps letters, digits and underscores. */
    public static String removeNonAlplaNumericChars(String name) {
        return name.replaceAll("[^A-Za-z0-9_]", "");
    }

    public static String getLocalTimeStamp() {
        return new Timestamp(System.currentTimeMillis()).toString();
    }

    /** The document's name, or for a table its "table" field. */
    public static String getEntityName(String entityId, String collection) {
        DBObject entity = store.findById(collection, new ObjectId(entityId));
        return (String) (entity.containsField("name") ? entity.get("name") : entity.get("table"));
    }

    private static DBObject ingestionConfiguration(DBObject table) {
        return (DBObject) table.get("ingestion_configuration");
    }
}
