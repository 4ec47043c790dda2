package infoworks.tools.filecrawler.generic;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import infoworks.tools.dao.Column;
import infoworks.tools.filecrawler.generic.parser.csv.CSVUtils;
import infoworks.tools.format.FormatConfig;
import infoworks.tools.format.FormatUtils;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.io.Writable;
import org.json.simple.JSONObject;

/**
 * Stand-in for the platform library (not served by any registry): columns derived by a regex.
 * Such a column document has "regex" and "parent_col"; its value is the regex's first group
 * (or whole match) in the parent column's value.
 */
public class CrawlHelper {

    /** A JSON array text of the table's regex-derived column documents; empty when none. */
    public static String getRegexDerivedColumns(DBObject table) {
        BasicDBList regexColumns = new BasicDBList();
        BasicDBList columns = (BasicDBList) table.get("columns");
        if (columns != null) {
            for (Object column : columns) {
                if (((DBObject) column).containsField("regex")) {
                    regexColumns.add(column);
                }
            }
        }
        return regexColumns.isEmpty() ? "" : JSON.serialize(regexColumns);
    }

    public static Writable calculate(JSONObject regexColumn, Writable parentValue) throws ParseException {
        String regex = (String) regexColumn.get("regex");
        Matcher matcher = Pattern.compile(regex).matcher(parentValue.toString());
        if (!matcher.find()) {
            throw new ParseException("Value " + parentValue + " does not match " + regex, 0);
        }
        String value = matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
        Column column = new Column((DBObject) JSON.parse(regexColumn.toJSONString()));
        String type = new FormatUtils(FormatConfig.DEFAULT).getHiveType(column.getName(), column, false).getTypeName();
        try {
            return CSVUtils.toWritable(value, type);
        } catch (IllegalArgumentException e) {
            throw new ParseException("Value " + value + " is not a " + type, 0);
        }
    }
}
