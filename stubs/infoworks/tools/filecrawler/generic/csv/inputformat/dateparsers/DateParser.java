package infoworks.tools.filecrawler.generic.csv.inputformat.dateparsers;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.json.JSONObject;

/**
 * Stand-in for the platform library (not served by any registry): parses date and timestamp
 * values with the format of their column, read from csv.dateformat.map (JSON, cleaned column
 * name to pattern). The jdbc parser takes the JDBC escape forms instead.
 */
public class DateParser implements Serializable {

    private final boolean jdbc;
    private final boolean localTime;
    private final boolean keepMicros;
    private final Map<String, String> formats = new HashMap<>();

    DateParser(boolean jdbc, boolean localTime, boolean keepMicros) {
        this.jdbc = jdbc;
        this.localTime = localTime;
        this.keepMicros = keepMicros;
    }

    public void initialize(Configuration conf) {
        JSONObject map = new JSONObject(conf.get("csv.dateformat.map", "{}"));
        for (String column : map.keySet()) {
            if (!map.isNull(column)) {
                formats.put(column, map.getString(column));
            }
        }
    }

    public Date parseDate(String column, String value) throws ParseException {
        try {
            if (jdbc || !formats.containsKey(column)) {
                return Date.valueOf(value.trim());
            }
            return Date.valueOf(LocalDate.from(parse(column, value)));
        } catch (IllegalArgumentException | DateTimeParseException e) {
            throw new ParseException("Unparseable date " + value + " for column " + column, 0);
        }
    }

    /** Parsed in the JVM's zone for the local-time parsers, else in UTC. */
    public Timestamp parseTimestamp(String column, String value) throws ParseException {
        try {
            if (jdbc || !formats.containsKey(column)) {
                return Timestamp.valueOf(value.trim());
            }
            TemporalAccessor parsed = parse(column, value);
            LocalDateTime time = parsed.isSupported(java.time.temporal.ChronoField.HOUR_OF_DAY)
                    ? LocalDateTime.from(parsed) : LocalDate.from(parsed).atStartOfDay();
            Timestamp timestamp = Timestamp.from(time.atZone(localTime ? ZoneId.systemDefault() : ZoneOffset.UTC).toInstant());
            if (!keepMicros) {
                timestamp.setNanos(timestamp.getNanos() / 1000000 * 1000000);
            }
            return timestamp;
        } catch (IllegalArgumentException | DateTimeParseException e) {
            throw new ParseException("Unparseable timestamp " + value + " for column " + column, 0);
        }
    }

    private TemporalAccessor parse(String column, String value) {
        return DateTimeFormatter.ofPattern(formats.get(column)).parse(value.trim());
    }
}
