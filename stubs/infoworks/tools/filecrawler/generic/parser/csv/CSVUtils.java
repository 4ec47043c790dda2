package infoworks.tools.filecrawler.generic.parser.csv;

import infoworks.tools.filecrawler.generic.csv.inputformat.dateparsers.DateParser;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

/**
 * Stand-in for the platform library (not served by any registry): text values to the Writables
 * of their Hive types.
 */
public class CSVUtils {

    /**
     * The Writable of the column's Hive type; the null string gives null. A bad number throws
     * NumberFormatException, a bad date or timestamp ParseException.
     */
    public static Writable toHive(String value, String fieldName, Map<String, String> typeMap, Set<String> charColumns,
                                  String nullString, Set<String> impalaDateColumns, DateParser dateParser,
                                  Map<String, TypeInfo> typeInfoMap, boolean isHdp3) throws ParseException {
        if (value == null || value.equals(nullString)) {
            return null;
        }
        String type = typeMap.get(fieldName);
        if (value.isEmpty() && !"string".equals(type)) {
            return null;
        }
        if ("date".equals(type)) {
            return new DateWritable(dateParser.parseDate(fieldName, value));
        }
        if ("timestamp".equals(type)) {
            return new TimestampWritable(dateParser.parseTimestamp(fieldName, value));
        }
        return toWritable(value, type);
    }

    /** The Writable of a Hive primitive type for a text value; dates and timestamps in JDBC form. */
    public static Writable toWritable(String value, String type) {
        if (value.isEmpty() && !"string".equals(type)) {
            return null;
        }
        switch (type == null ? "string" : type) {
            case "int":
                return new IntWritable(Integer.parseInt(value.trim()));
            case "bigint":
                return new LongWritable(Long.parseLong(value.trim()));
            case "double":
                return new DoubleWritable(Double.parseDouble(value.trim()));
            case "boolean":
                return new BooleanWritable(Boolean.parseBoolean(value.trim()));
            case "date":
                return new DateWritable(Date.valueOf(value.trim()));
            case "timestamp":
                return new TimestampWritable(Timestamp.valueOf(value.trim()));
            default:
                return new Text(value);
        }
    }
}
