package infoworks.tools.filecrawler;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.dao.Column;
import infoworks.tools.filecrawler.generic.parser.csv.CSVUtils;
import infoworks.tools.filecrawler.generic.parser.json.AbstractFileDataParser;
import infoworks.tools.filecrawler.generic.typedetection.PathElement;
import infoworks.tools.filecrawler.generic.typedetection.StructDatatype;
import infoworks.tools.format.FormatUtils;
import infoworks.tools.utils.IWUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.json.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the platform library (not served by any registry): table schema and record path
 * helpers of the file crawler. The records of a message are found by descending from the
 * document's root through the field names of ingestion_configuration.json_schema_breadcrumb
 * (a list of names; empty or absent: the root itself), going through every element of an
 * array on the way; an array found at the end gives one record per element.
 */
public class Utils {

    /** The table's columns in Hive schema order; with onlySourceColumns false the audit columns too. */
    public static StructDatatype getDatatype(String tableJson, boolean onlySourceColumns) {
        return new StructDatatype(getQueryOrderColumnsList((DBObject) JSON.parse(tableJson), !onlySourceColumns));
    }

    public static TypeInfo toTypeInfo(StructDatatype datatype, FormatUtils formatUtils) {
        List<String> names = new ArrayList<>();
        List<TypeInfo> types = new ArrayList<>();
        for (Column column : datatype.getColumns()) {
            names.add(column.getName().toLowerCase());
            types.add(formatUtils.getHiveType(column.getName(), column, false));
        }
        return TypeInfoFactory.getStructTypeInfo(names, types);
    }

    public static LinkedList<PathElement> getPath(JSONObject table) {
        JSONObject conf = (JSONObject) table.get("ingestion_configuration");
        return toPath(conf == null ? null : (List<?>) conf.get("json_schema_breadcrumb"));
    }

    /** One path element per breadcrumb name; none for an absent breadcrumb. */
    public static LinkedList<PathElement> toPath(List<?> breadcrumb) {
        LinkedList<PathElement> path = new LinkedList<>();
        if (breadcrumb != null) {
            for (Object name : breadcrumb) {
                path.add(new PathElement(name.toString()));
            }
        }
        return path;
    }

    /** The path from the document's root to the records; json_schema is kept as given. */
    public static LinkedList<PathElement> getRootPath(LinkedList<PathElement> path, List<?> jsonSchema) {
        return new LinkedList<>(path);
    }

    public static Object checkKeyAndGet(JSONObject object, String key) {
        if (!object.containsKey(key)) {
            throw new IWException("Key " + key + " not found in " + object.keySet());
        }
        return object.get(key);
    }

    /**
     * One struct per record found at the path, made with the datatype's inspector; the record's
     * fields are matched by lower-case name.
     */
    public static List<Object> convertToHiveRecords(Object document, AbstractFileDataParser parser,
                                                    LinkedList<PathElement> rootPath, LinkedList<PathElement> path,
                                                    StructDatatype datatype, FormatUtils formatUtils,
                                                    Map<String, StructField> fieldMap) {
        SettableStructObjectInspector inspector = (SettableStructObjectInspector) datatype.getOip();
        List<Object> rows = new ArrayList<>();
        for (org.json.JSONObject record : findRecords(document, rootPath)) {
            Object row = inspector.create();
            for (String key : record.keySet()) {
                StructField field = fieldMap.get(key.toLowerCase());
                if (field != null && !record.isNull(key)) {
                    String type = TypeInfoUtils.getTypeInfoFromObjectInspector(field.getFieldObjectInspector()).getTypeName();
                    inspector.setStructFieldData(row, field, CSVUtils.toWritable(record.get(key).toString(), type));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /** The records found at the path of a parsed document. */
    public static List<org.json.JSONObject> findRecords(Object document, List<PathElement> path) {
        List<Object> nodes = new ArrayList<>();
        nodes.add(document);
        for (PathElement element : path) {
            List<Object> next = new ArrayList<>();
            for (Object node : flatten(nodes)) {
                if (node instanceof org.json.JSONObject && ((org.json.JSONObject) node).has(element.getName())) {
                    next.add(((org.json.JSONObject) node).get(element.getName()));
                }
            }
            nodes = next;
        }
        List<org.json.JSONObject> records = new ArrayList<>();
        for (Object node : flatten(nodes)) {
            if (node instanceof org.json.JSONObject) {
                records.add((org.json.JSONObject) node);
            }
        }
        return records;
    }

    private static List<Object> flatten(List<Object> nodes) {
        List<Object> flat = new ArrayList<>();
        for (Object node : nodes) {
            if (node instanceof JSONArray) {
                ((JSONArray) node).forEach(flat::add);
            } else {
                flat.add(node);
            }
        }
        return flat;
    }

    public static List<Column> getQueryOrderColumnsList(DBObject table, boolean addAuditing) {
        List<Column> columns = new ArrayList<>();
        for (Column column : IWUtil.getQueryOrderColumnsList(table)) {
            if (addAuditing || !column.isAuditCol()) {
                columns.add(column);
            }
        }
        return columns;
    }

    public static boolean fromFileName(Column column) {
        return column.isFromFileName();
    }

    public static boolean fromRegex(Column column) {
        return column.isFromRegex();
    }
}
