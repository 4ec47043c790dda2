package infoworks.tools.format;

import com.mongodb.DBObject;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.dao.Column;
import infoworks.tools.filecrawler.Utils;
import infoworks.tools.filecrawler.generic.typedetection.StructDatatype;
import infoworks.tools.mongodb.store;
import infoworks.tools.utils.IWUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcNewOutputFormat;
import org.apache.hadoop.hive.ql.io.orc.OrcSerde;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.bson.types.ObjectId;

/**
 * Stand-in for the platform library (not served by any registry): the ORC storage format. Rows
 * are standard structs of Hive Writables; between the mapper and the writer they travel as
 * deflated binary-sortable bytes, and they are written with Hive's ORC serde and output format.
 */
public class FormatUtils implements Serializable {

    private static final String ERROR_SCHEMA =
            "struct<error_record:string,error_message:string,iw_job_id:string,file_name:string>";

    private final FormatConfig config;

    public FormatUtils(FormatConfig config) {
        this.config = config;
    }

    public static BinarySortableSerDe createBinarySerde(TypeInfo typeInfo) {
        StructTypeInfo struct = (StructTypeInfo) typeInfo;
        List<String> types = new ArrayList<>();
        for (TypeInfo type : struct.getAllStructFieldTypeInfos()) {
            types.add(type.getTypeName());
        }
        Properties props = new Properties();
        props.setProperty(serdeConstants.LIST_COLUMNS, String.join(",", struct.getAllStructFieldNames()));
        props.setProperty(serdeConstants.LIST_COLUMN_TYPES, String.join(":", types));
        try {
            BinarySortableSerDe serde = new BinarySortableSerDe();
            serde.initialize(new Configuration(), props);
            return serde;
        } catch (Exception e) {
            throw new IWException("Error creating binary serde for " + typeInfo, e);
        }
    }

    public static TypeInfo getErrorTypeInfo() {
        return TypeInfoUtils.getTypeInfoFromTypeString(ERROR_SCHEMA);
    }

    public static Map<String, StructField> getNameToStructFieldMap(StructObjectInspector inspector) {
        Map<String, StructField> fields = new HashMap<>();
        for (StructField field : inspector.getAllStructFieldRefs()) {
            fields.put(field.getFieldName().toLowerCase(), field);
        }
        return fields;
    }

    public static Map<String, TypeInfo> getTypeMap(StructObjectInspector inspector) {
        Map<String, TypeInfo> types = new HashMap<>();
        for (StructField field : inspector.getAllStructFieldRefs()) {
            types.put(field.getFieldName(), TypeInfoUtils.getTypeInfoFromObjectInspector(field.getFieldObjectInspector()));
        }
        return types;
    }

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data);
        } catch (IOException e) {
            throw new IWException("Error compressing record", e);
        }
        return out.toByteArray();
    }

    /** Undoes compress and the binary serde: a struct the inspector reads. */
    public Object toHiveObj(BytesWritable bytes, SettableStructObjectInspector inspector, Object reuse,
                            BinarySortableSerDe binarySerde) throws Exception {
        try (InflaterInputStream inflater = new InflaterInputStream(
                new ByteArrayInputStream(bytes.getBytes(), 0, bytes.getLength()))) {
            return binarySerde.deserialize(new BytesWritable(inflater.readAllBytes()));
        }
    }

    /** Hive's ORC serde: serialize gives the row that the output format writes. */
    public SerDe getSerde() {
        return new OrcRowSerde();
    }

    public Class<? extends OutputFormat> getOuputFormatClass() {
        return OrcNewOutputFormat.class;
    }

    public String getFormatName() {
        return "ORC";
    }

    public SettableStructObjectInspector getSettableStructObjectInspector(TypeInfo typeInfo) {
        return (SettableStructObjectInspector) getObjectInspector(typeInfo);
    }

    public SettableStructObjectInspector getReducerOPOI(TypeInfo typeInfo) {
        return (SettableStructObjectInspector) getObjectInspector(typeInfo);
    }

    public ObjectInspector getObjectInspector(TypeInfo typeInfo) {
        return TypeInfoUtils.getStandardWritableObjectInspectorFromTypeInfo(typeInfo);
    }

    /** The Hive type of a column from its SQL type. */
    public TypeInfo getHiveType(String cleanedName, Column column, boolean unused) {
        switch (column.getSqlType()) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return TypeInfoFactory.intTypeInfo;
            case Types.BIGINT:
                return TypeInfoFactory.longTypeInfo;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return TypeInfoFactory.doubleTypeInfo;
            case Types.BIT:
            case Types.BOOLEAN:
                return TypeInfoFactory.booleanTypeInfo;
            case Types.DATE:
                return config == FormatConfig.IMPALA_SUPPORT ? TypeInfoFactory.timestampTypeInfo : TypeInfoFactory.dateTypeInfo;
            case Types.TIMESTAMP:
                return TypeInfoFactory.timestampTypeInfo;
            default:
                return TypeInfoFactory.stringTypeInfo;
        }
    }

    /**
     * The table's Hive schema: every column of the table document in order, the ZIW audit columns
     * included, with lower-case names.
     */
    public TypeInfo getHiveSchema(Path path, FileSystem fs, ObjectId tableId) {
        DBObject table = store.findById("tables", tableId);
        if (table == null) {
            throw new IWException("Table " + tableId + " does not exist");
        }
        return Utils.toTypeInfo(new StructDatatype(IWUtil.getQueryOrderColumnsList(table)), this);
    }

    private static class OrcRowSerde extends OrcSerde implements SerDe {
    }
}
