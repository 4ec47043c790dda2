/*
 * Static helpers that turn batches of Kafka string records into Hive struct rows, output keys and
 * error rows for a streaming ingestion job. getInpuRecordsFromIterator drains records into a list,
 * and getArrayOutPutStream joins them into a newline-separated buffer. fillRegexColumns, getRowId
 * and addAuditColumns fill fields of a parsed row, and getBinary serializes and compresses it.
 * getTupleKey decodes such bytes with getStruct and builds a key from the primary partition values
 * and a secondary partition number. writeErrorRecord sends one failed input record to the
 * "errrecords" named output, and the last two helpers build the Hive struct type and per-column
 * formats from the column list.
 */
package consumers.spark.message.utils;

import consumers.spark.job.util.StreamJobParams;
import consumers.spark.message.processor.StreamRecordProcessor;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.dao.Column;
import infoworks.tools.filecrawler.Utils;
import infoworks.tools.filecrawler.generic.CrawlHelper;
import infoworks.tools.format.FormatConfig;
import infoworks.tools.format.FormatUtils;
import infoworks.tools.format.FormatUtilsFactory;
import infoworks.tools.mrcommons.IWRecordProcessor;
import infoworks.tools.utils.IWUtil;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Has no fields and only static methods, so serializing an instance carries no state.
 */
public class ProcessRecordUtil implements Serializable {

    /**
     * The format name is passed through unchanged; only the FormatConfig differs, IMPALA_SUPPORT
     * when the flag is true and DEFAULT otherwise.
     */
    public static FormatUtils getFormatUtils(String outputFormat, boolean impalaSupport) {
        FormatUtils format;
        if (impalaSupport) {
            format = FormatUtilsFactory.getFormatUtil(outputFormat, FormatConfig.IMPALA_SUPPORT);
        } else {
            format = FormatUtilsFactory.getFormatUtil(outputFormat, FormatConfig.DEFAULT);
        }
        return format;
    }

    /**
     * Writes one line per record, so the line count matches the record count. An empty or null
     * value becomes the text "Empty input record" instead of a blank line. Bytes use the given
     * encoding, the one the parser reads them with.
     */
    public static ByteArrayOutputStream getArrayOutPutStream(List<ConsumerRecord<String, String>> records, String encoding) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            for (ConsumerRecord<String, String> record : records) {
                if (StringUtils.isNotEmpty(record.value())) {
                    baos.write(record.value().getBytes(encoding));
                    baos.write("\n".getBytes(encoding));
                } else {
                    baos.write("Empty input record".getBytes(encoding));
                    baos.write("\n".getBytes(encoding));
                }
            }
            return baos;
        } catch (Exception e) {
            throw new IWException("Error while getting ByteArrayOutputStream", e);
        }

    }

    /**
     * Entries are applied in array order to the same row object, so an entry can read a column
     * that an earlier entry has just set. Only a ParseException is rewrapped with the column name;
     * other exceptions pass through unchanged.
     */
    public static void fillRegexColumns(Object value, JSONArray regexDerivedColumns, SettableStructObjectInspector inspector, Map<String, StructField> fieldMap) {
        for (Object obj : regexDerivedColumns) {
            JSONObject regexCol = (JSONObject) obj;
            try {
                fillRegexCol(regexCol, value, inspector, fieldMap);
            } catch (ParseException e) {
                throw new IWException("Error while extracting column " + regexCol.get("name") + ". Please check the regex, parent column and format and the type assigned to this column and try again", e);
            }
        }

    }

    /**
     * Both the parent and the target name are lowercased before the fieldMap lookup, so the JSON
     * may use any case as long as fieldMap keys are lower case. A non-null parent value must be a
     * Writable for the cast; a null parent gives the text "NULL" rather than a null field.
     */
    private static void fillRegexCol(JSONObject regexCol, Object value, SettableStructObjectInspector outRecOip, Map<String, StructField> fieldMap) throws ParseException {
        String parentCol = regexCol.get("parent_col").toString().toLowerCase();
        Object o = outRecOip.getStructFieldData(value, fieldMap.get(parentCol));
        if (o != null) {
            outRecOip.setStructFieldData(value, fieldMap.get(regexCol.get("name").toString().toLowerCase()), CrawlHelper.calculate(regexCol, (Writable) o));
        } else {
            outRecOip.setStructFieldData(value, fieldMap.get(regexCol.get("name").toString().toLowerCase()), new Text("NULL"));
        }

    }


    /**
     * With no natural keys the id is a random integer in [0, secendoryPartition) as text, e.g.
     * bound 4 gives "0" to "3", so ids neither repeat across runs nor stay unique. With keys it is
     * the MD5 hex from getNaturalKey. A null or non-positive bound throws, wrapped in IWException.
     */
    public static String getRowId(Object parsedRecord, List<String> naturalKeyList, Integer secendoryPartition, SettableStructObjectInspector inspector, Map<String, StructField> fieldMap) {
        try {
            String rowid = "";
            if (naturalKeyList == null || naturalKeyList.isEmpty()) {
                Random rand = new Random();
                rowid = rand.nextInt(secendoryPartition) + "";
            } else {
                rowid = getNaturalKey(parsedRecord, naturalKeyList, fieldMap, inspector);
            }
            return rowid;
        } catch (Exception e) {
            throw new IWException("Error while computing ROW_ID", e);
        }
    }

    /**
     * Fields are found by lowercased name through getStructFieldRef. The start time is the current
     * local time and the end comes from endTimestampString. Both strings must be in the yyyy-mm-dd
     * hh:mm:ss[.f] form that Timestamp.valueOf accepts, or it throws IllegalArgumentException,
     * which is not wrapped here.
     */
    public static void addAuditColumns(Object row, String rowId, String endDateString, String endTimestampString, String statusFlag, boolean isImpalaSupport, SettableStructObjectInspector recordOip, Map<String, StructField> fieldMap) {
        TimestampWritable recStartTime = new TimestampWritable(Timestamp.valueOf(IWUtil.getLocalTimeStamp()));
        TimestampWritable recEndTime = new TimestampWritable(Timestamp.valueOf(endTimestampString));
        recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_ROW_ID".toLowerCase()), new Text(rowId));
        recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_SOURCE_START_TIMESTAMP".toLowerCase()), recStartTime);
        recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_TARGET_START_TIMESTAMP".toLowerCase()), recStartTime);
        recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_SOURCE_END_TIMESTAMP".toLowerCase()), recEndTime);
        recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_TARGET_END_TIMESTAMP".toLowerCase()), recEndTime);
        // With Impala support the date columns take the full timestamp values; otherwise they get
        // a DateWritable built from the same milliseconds.
        if (isImpalaSupport) {
            recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_SOURCE_START_DATE".toLowerCase()), recStartTime);
            recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_TARGET_START_DATE".toLowerCase()), recStartTime);
            recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_SOURCE_END_DATE".toLowerCase()), recEndTime);
            recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_TARGET_END_DATE".toLowerCase()), recEndTime);
        } else {
            recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_SOURCE_START_DATE".toLowerCase()), new DateWritable(new Date(recStartTime.getTimestamp().getTime())));
            recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_TARGET_START_DATE".toLowerCase()), new DateWritable(new Date(recStartTime.getTimestamp().getTime())));
            recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_SOURCE_END_DATE".toLowerCase()), new DateWritable(new Date(recEndTime.getTimestamp().getTime())));
            recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_TARGET_END_DATE".toLowerCase()), new DateWritable(new Date(recEndTime.getTimestamp().getTime())));
        }
        // Every row written here is marked active and not deleted; only the status flag varies.
        recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_ACTIVE".toLowerCase()), new Text("true"));
        recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_IS_DELETED".toLowerCase()), new Text("false"));
        recordOip.setStructFieldData(row, recordOip.getStructFieldRef("ZIW_STATUS_FLAG".toLowerCase()), new Text(statusFlag));

    }

    /**
     * copyBytes returns just the valid length of the serialized buffer, not its whole backing
     * array, before FormatUtils.compress runs. The cast assumes the binary sortable serde returns
     * a BytesWritable.
     */
    public static byte[] getBinary(Object row, BinarySortableSerDe binarySerde, SettableStructObjectInspector recordOip) {
        try {
            return FormatUtils.compress(((BytesWritable) binarySerde.serialize(row, recordOip)).copyBytes());
        } catch (Exception e) {
            throw new IWException("Error while getting binary format of the record " + row, e);
        }
    }

    /**
     * Masking the sign bit keeps the result in [0, n) even for negative hashes, where Math.abs
     * would fail on Integer.MIN_VALUE. Example: hashCode -5 & Integer.MAX_VALUE = 2147483643, and
     * 2147483643 % 10 = 3. n = 0 or a null rowId throws, wrapped in IWException.
     */
    public static int getSecendoryPartition(String rowId, int numberOfSecendoryPartition) {
        try {
            return (rowId.hashCode() & Integer.MAX_VALUE) % numberOfSecendoryPartition;
        } catch (Exception e) {
            throw new IWException("Error while caluculating secendory partition ", e);
        }
    }

    /**
     * The key is each partition column value in list order, each followed by "/", then the
     * secondary partition. Example: values "US" and "2020" with secondary 3 give "US/2020/3". An
     * empty column list gives just "3", and a null column value throws on toString, wrapped in
     * IWException.
     */
    public static String getTupleKey(byte[] byteRow, Integer secondary_partition, SettableStructObjectInspector inspector, Map<String, StructField> fieldMap, List<String> partitionKeyColumnList, FormatUtils format, BinarySortableSerDe binarySerde, boolean isEncodedPartition) {
        Object struct = null;
        try {
            String key = "";
            struct = getStruct(byteRow, format, inspector, binarySerde);
            for (String col : partitionKeyColumnList) {
                String partitionVal = inspector.getStructFieldData(struct, fieldMap.get(col.toLowerCase())).toString();
                if (isEncodedPartition)
                    partitionVal = encodePrimaryPartition(partitionVal);
                key += partitionVal + "/";
            }
            key += secondary_partition;
            return key;
        } catch (Exception e) {
            throw new IWException("Error while getting key from struct " + struct, e);
        }
    }

    /**
     * Base32 output uses only A-Z, 2-7 and "=" padding, so it holds no "/" to clash with the key
     * separator. Example: "ab" encodes to "MFRA====". getBytes uses the platform default charset,
     * so non-ASCII values can encode differently on JVMs with other defaults.
     */
    public static String encodePrimaryPartition(String primaryPartition) {
        Base32 bs32 = new Base32();
        return bs32.encodeToString(primaryPartition.getBytes());
    }

    /**
     * BytesWritable.set copies the given range into its own buffer, so the caller's array is not
     * shared. format.toHiveObj decodes it with the binary serde into a struct shaped by the
     * inspector.
     */
    public static Object getStruct(byte[] raw_data, FormatUtils format, SettableStructObjectInspector inspector, BinarySortableSerDe binarySerde) {
        try {
            BytesWritable byte_row = new BytesWritable();
            byte_row.set(raw_data, 0, raw_data.length);
            Object struct = format.toHiveObj(byte_row, inspector, null, binarySerde);
            return struct;
        } catch (Exception e) {
            throw new IWException("Error converting record to output format ", e);
        }
    }

    /**
     * Serializes with the format's own serde, not the binary sortable one, giving the Writable
     * that is written to output.
     */
    public static Writable getWritableFromStruct(Object struct, FormatUtils format, SettableStructObjectInspector inspector) {
        try {
            return format.getSerde().serialize(struct, inspector);
        } catch (Exception e) {
            throw new IWException("Error converting record to output format " + struct.toString(), e);
        }
    }

    /**
     * Loads StreamRecordProcessor by name and builds a new instance through its no-arg constructor
     * on every call. Each of the three reflection failures is wrapped in IWException.
     */
    public static IWRecordProcessor getRecordProcessor() {
        try {
            Class<IWRecordProcessor> clazz = (Class<IWRecordProcessor>) Class.forName(StreamRecordProcessor.class.getName());
            try {
                return clazz.newInstance();
            } catch (InstantiationException e) {
                throw new IWException(e);
            } catch (IllegalAccessException e) {
                throw new IWException(e);
            }
        } catch (ClassNotFoundException e) {
            throw new IWException(e);
        }
    }

    /**
     * Each key value's text is followed by ":##:", with "NULL" for a null field, and the whole
     * string is MD5 hashed to 32 lowercase hex chars. Example: values 7 and null hash
     * "7:##:NULL:##:". A null field and the literal text NULL therefore give the same key.
     */
    public static String getNaturalKey(Object struct, List<String> naturalKeyColList, Map<String, StructField> fieldMap, SettableStructObjectInspector recordOip) {
        StringBuilder sb = new StringBuilder();
        for (String columnName : naturalKeyColList) {
            Object col = recordOip.getStructFieldData(struct, fieldMap.get(columnName.toLowerCase()));
            if (col != null)
                sb.append(col.toString() + ":##:");
            else
                sb.append("NULL" + ":##:");
        }
        String hash = DigestUtils.md5Hex(sb.toString());
        return hash;
    }

    /**
     * The error row holds the raw value, or "Empty input record" when it is null or empty, plus
     * the given message, the job id and "record_offset_<offset>" as file_name, e.g. offset 42
     * gives "record_offset_42". It is serialized with errorInspector and written under
     * errorRecordPath.
     */
    public static void writeErrorRecord(String jobId, SettableStructObjectInspector errorOip, BinarySortableSerDe errorBinarySerde, SettableStructObjectInspector errorInspector, ConsumerRecord<String, String> record, MultipleOutputs<NullWritable, Writable> errorMos, FormatUtils format, String errorRecordPath, String errorMessage) {

        try {
            String recordString ="";
            if (org.apache.commons.lang3.StringUtils.isEmpty(record.value())) {
                recordString = "Empty input record";
            } else {
                recordString = record.value();
            }
            String offset = String.valueOf(record.offset());
            String recordOffset = "record_offset_" + offset;
            Object errorRecord = errorOip.create();
            errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_record"), new Text(recordString));
            errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_message"), new Text(errorMessage));
            errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("iw_job_id"), new Text(jobId));
            errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("file_name"), new Text(recordOffset));

            Writable value = getWritableFromStruct(errorRecord, format, errorInspector);
            errorMos.write("errrecords", NullWritable.get(), value, errorRecordPath);

        } catch (Exception ex) {
            throw new IWException("Error while writing error records", ex);
        }
    }

    /**
     * Same as the overload above, except the message is looked up in errorMap by the offset's
     * decimal text. Example: {"42": "bad date"} with offset 42 gives "bad date"; an offset not in
     * the map gets "Error parsing message".
     */
    public static void writeErrorRecord(String jobId, SettableStructObjectInspector errorOip, BinarySortableSerDe errorBinarySerde, SettableStructObjectInspector errorInspector, ConsumerRecord<String, String> record, MultipleOutputs<NullWritable, Writable> errorMos, FormatUtils format, String errorRecordPath, Map<String, String> errorMap) {

        try {
            String recordString;
            if (org.apache.commons.lang3.StringUtils.isEmpty(record.value())) {
                recordString = "Empty input record";
            } else {
                recordString = record.value();
            }
            String offset = String.valueOf(record.offset());
            String recordOffset = "record_offset_" + offset;
            String errorMessage = "Error parsing message";
            if(errorMap.containsKey(offset))
                errorMessage = errorMap.get(offset);
            Object errorRecord = errorOip.create();
            errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_record"), new Text(recordString));
            errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_message"), new Text(errorMessage));
            errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("iw_job_id"), new Text(jobId));
            errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("file_name"), new Text(recordOffset));

            Writable value = getWritableFromStruct(errorRecord, format, errorInspector);
            errorMos.write("errrecords", NullWritable.get(), value, errorRecordPath);

        } catch (Exception ex) {
            throw new IWException("Error while writing error records", ex);
        }
    }

    /**
     * Consumes the iterator fully into a new list in the same order, so the iterator is left
     * exhausted.
     */
    public static List<ConsumerRecord<String,String>> getInpuRecordsFromIterator(Iterator<ConsumerRecord<String,String>> records){
        List<ConsumerRecord<String,String>> recs = new ArrayList<>();
        while (records.hasNext()) {
            ConsumerRecord<String , String> rec = records.next();
            recs.add(rec);
        }
        return recs;
    }

    /**
     * Column names are cleaned by IWUtil.removeNonAlplaNumericChars and lowercased, and the order
     * of the input list is kept. Columns that Utils.fromFileName or Utils.fromRegex flags are left
     * out of the struct, though getHiveType is still called for them. If no column is left, a
     * RuntimeException is thrown rather than an empty struct being returned.
     */
    public static TypeInfo getCSVOrderSchema(List<Column> orderedColumns, FormatUtils formatUtils) {
        List<String> orderedNames = new ArrayList<>();
        List<TypeInfo> orderedTypeInfos = new ArrayList<>();
        for (Column column : orderedColumns) {
            String cleanedCol = IWUtil.removeNonAlplaNumericChars(column.getOrigName()).toLowerCase();
            TypeInfo hiveType = formatUtils.getHiveType(cleanedCol, column, false);
            if (!(Utils.fromFileName(column) || Utils.fromRegex(column))) {
                orderedNames.add(cleanedCol);
                orderedTypeInfos.add(hiveType);
            }
        }
        if (orderedNames.size() > 0) {
            return TypeInfoFactory.getStructTypeInfo(orderedNames, orderedTypeInfos);
        } else {
            throw new RuntimeException("No column names found in table");
        }
    }

    /**
     * Keys are the same cleaned, lowercased names as getCSVOrderSchema. A DATE or TIMESTAMP column
     * with an empty format takes the job default, unless jdbcAsDefaultDF is true, in which case
     * its own format stays even if null. Other columns keep their format, which may be null.
     */
    public static Map<String, String> getFormatMap(List<Column> orderedColumns, boolean jdbcAsDefaultDF, StreamJobParams params) {
        Map<String, String> formatMap = new HashMap<>();
        for (Column column : orderedColumns) {
            String cleanedCol = IWUtil.removeNonAlplaNumericChars(column.getOrigName()).toLowerCase();
            int sqlType = column.getSqlType();
            String format = column.getFormat();
            if (isDateOrTimeStamp(sqlType) && !jdbcAsDefaultDF && StringUtils.isEmpty(format)) {
                if(sqlType == Types.DATE)
                    format = params.getDefaultDateFormat();
                else if(sqlType == Types.TIMESTAMP)
                    format = params.getDefaultTimestampFormat();
                else
                    throw new IWException("format for date/timestamp col" + column.getOrigName() + "  is not supplied! Sqltype of column is " + sqlType);
            }
            formatMap.put(cleanedCol, format);
        }
        return formatMap;
    }

    /**
     * Matches only java.sql.Types DATE and TIMESTAMP; TIME and the time-zone variants return
     * false.
     */
    private static boolean isDateOrTimeStamp(int sqlType) {
        return sqlType == Types.DATE || sqlType == Types.TIMESTAMP;
    }
}
