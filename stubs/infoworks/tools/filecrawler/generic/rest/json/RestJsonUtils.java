package infoworks.tools.filecrawler.generic.rest.json;

import com.mongodb.BasicDBList;

import infoworks.tools.dao.Column;
import infoworks.tools.filecrawler.Utils;
import infoworks.tools.filecrawler.generic.typedetection.PathElement;
import infoworks.tools.filecrawler.generic.typedetection.StructDatatype;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the platform library (not served by any registry): the records of a REST answer,
 * found as Utils describes through ingestion_configuration.json_schema_breadcrumb.
 */
public class RestJsonUtils {

    public static LinkedList<PathElement> getPath(BasicDBList breadcrumb) {
        return Utils.toPath(breadcrumb);
    }

    /** The path from the answer's root to the records; json_schema is kept as given. */
    public static LinkedList<PathElement> getRootPath(LinkedList<PathElement> path, BasicDBList jsonSchema,
                                                      boolean unused) {
        return new LinkedList<>(path);
    }

    /**
     * A JSON array text of the records found at the path, each with the fields of the table's
     * schema that it holds, under the column names.
     */
    public static String convertToJsonRecords(String response, LinkedList<PathElement> rootPath,
                                              LinkedList<PathElement> path, StructDatatype datatype) {
        JSONArray records = new JSONArray();
        for (JSONObject record : Utils.findRecords(new JSONTokener(response).nextValue(), rootPath)) {
            JSONObject row = new JSONObject();
            for (String key : record.keySet()) {
                for (Column column : datatype.getColumns()) {
                    if (column.getName().equalsIgnoreCase(key)) {
                        row.put(column.getName(), record.get(key));
                    }
                }
            }
            records.put(row);
        }
        return records.toString();
    }
}
