/*
 * Reads a table's schema settings once from StreamJobParams in the constructor and exposes them
 * through getters. The column list gives the source and target column maps and the header row. The
 * table object gives the derived columns, natural and partition keys and regex derived columns,
 * and the params give the Hive schema string, output format, Impala flag and secondary partition
 * count. The source map must be built before the header row, which reads that field. The
 * constructor ends by printing a summary to standard output.
 */
package consumers.spark.message.utils;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import consumers.spark.job.util.StreamJobParams;
import consumers.spark.job.util.StreamUtils;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.dao.Column;
import infoworks.tools.filecrawler.generic.CrawlHelper;
import infoworks.tools.utils.IWUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class SchemaUtils implements Serializable {
    /**
     * Keys are column names in column-list order; values are java.sql.Types codes.
     */
    private LinkedHashMap<String, Integer> sourceColumnMap;
    private List<String> headerRow;
    private LinkedHashMap<String, Integer> targetColumnMap;
    private DBObject tableObject;
    private List<Column> columns;
    protected List<String> naturalKeyList;
    protected Integer secendoryPartition;
    protected List<String> partitionKeyColumnList;
    /**
     * Kept in the yyyy-mm-dd hh:mm:ss form that Timestamp.valueOf accepts; no setter changes these
     * defaults, and the status flag is fixed at "I".
     */
    protected String endTimestampString = "9999-09-09 09:09:09";
    protected String endDateString = "9999-09-09";
    protected String statusFlag = "I";
    protected String outputFormat;
    private StreamJobParams params;
    protected BasicDBList derivedColumnsList;
    private String hiveSchemaString;
    private boolean isImpalaSupport;
    private String regexDerivedColumns;

    public String getRegexDerivedColumns() {
        return regexDerivedColumns;
    }

    public boolean isImpalaSupport() {
        return isImpalaSupport;
    }

    public String getHiveSchemaString() {
        return hiveSchemaString;
    }

    public BasicDBList getDerivedColumnsList() {
        return derivedColumnsList;
    }

    public LinkedHashMap<String, Integer> getSourceColumnMap() {
        return sourceColumnMap;
    }

    public List<String> getHeaderRow() {
        return headerRow;
    }

    public LinkedHashMap<String, Integer> getTargetColumnMap() {
        return targetColumnMap;
    }

    public DBObject getTableObject() {
        return tableObject;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<String> getNaturalKeyList() {
        return naturalKeyList;
    }

    public Integer getSecendoryPartition() {
        return secendoryPartition;
    }

    public List<String> getPartitionKeyColumnList() {
        return partitionKeyColumnList;
    }

    public String getEndTimestampString() {
        return endTimestampString;
    }

    public String getEndDateString() {
        return endDateString;
    }

    public String getStatusFlag() {
        return statusFlag;
    }

    public String getOutputFormat() {
        return outputFormat.toUpperCase();
    }

    /**
     * A table object without a "columns" field makes getDerivedColumnList throw IWException, so
     * construction fails. The storage format is uppercased both for the Hive schema lookup and for
     * outputFormat. The printed summary leaves out params, tableObject, columns, the Impala flag
     * and the regex derived columns.
     */
    public SchemaUtils(StreamJobParams params) throws Exception {
        this.params = params;
        this.columns = params.getColumnList();
        this.tableObject = params.getTableObject();
        this.sourceColumnMap = getSourceColumnMapFromColumnList(columns);
        this.targetColumnMap = getTargetColumnMapFromColumnList(columns);
        this.headerRow = getHeaderRowFromSourceColumnsMap();
        this.derivedColumnsList = getDerivedColumnList(tableObject);
        this.naturalKeyList = IWUtil.naturalKeyFromTable(params.getTableObject());
        this.hiveSchemaString = StreamUtils.getHiveSchema(params.getStorageFormat().toUpperCase(), params.getMergePath(), params.getTableId(), params.isImplaSupport());
        this.secendoryPartition = params.getNoOfSecondaryPartitions();
        this.partitionKeyColumnList = IWUtil.partitionKey(params.getTableObject());
        this.outputFormat = params.getStorageFormat().toUpperCase();
        this.isImpalaSupport = params.isImplaSupport();
        this.regexDerivedColumns = CrawlHelper.getRegexDerivedColumns(params.getTableObject());
        System.out.println(toString());
    }

    @Override
    public String toString() {
        return "SchemaUtils{" +
                "sourceColumnMap=" + sourceColumnMap +
                ", headerRow=" + headerRow +
                ", targetColumnMap=" + targetColumnMap +
                ", naturalKeyList=" + naturalKeyList +
                ", secendoryPartition=" + secendoryPartition +
                ", partitionKeyColumnList=" + partitionKeyColumnList +
                ", endTimestampString='" + endTimestampString + '\'' +
                ", endDateString='" + endDateString + '\'' +
                ", statusFlag='" + statusFlag + '\'' +
                ", outputFormat='" + outputFormat + '\'' +
                ", derivedColumnsList=" + derivedColumnsList +
                ", hiveSchemaString='" + hiveSchemaString + '\'' +
                '}';
    }

    /**
     * Get the derived columns from the table object
     */
    private BasicDBList getDerivedColumnList(DBObject tableObject) {
        // Reads the raw "columns" list of the table object rather than the Column list. It keeps
        // each entry with a partition_key_derive_column or split_by_key_derive_column field, and
        // each entry must be a DBObject for the cast.
        BasicDBList derivedColumnList = new BasicDBList();
        if (tableObject.containsField("columns")) {
            BasicDBList cols = (BasicDBList) tableObject.get("columns");
            Iterator<Object> iter = cols.iterator();
            while (iter.hasNext()) {
                DBObject colObj = (DBObject) iter.next();
                if (colObj.containsField("partition_key_derive_column") || colObj.containsField("split_by_key_derive_column")) {
                    derivedColumnList.add(colObj);
                }
            }
            return derivedColumnList;
        } else {
            throw new IWException("Table object does not contain columns");
        }
    }

    /**
     * Get source column map from the column list
     */
    private LinkedHashMap<String, Integer> getSourceColumnMapFromColumnList(List<Column> columnList) {
        // Leaves out audit and derived columns. For a repeated name the LinkedHashMap keeps the
        // first position but the last type.
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        for (Column col : columnList) {
            if (!col.isAuditCol() && !col.isDerivedColumn())
                map.put(col.getName(), col.getSqlType());
        }
        return map;
    }

    /**
     * Get target column map from the column list
     */
    private LinkedHashMap<String, Integer> getTargetColumnMapFromColumnList(List<Column> columnList) {
        // Unlike the source map, includes every column, audit and derived ones too.
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        for (Column col : columnList) {
            map.put(col.getName(), col.getSqlType());
        }
        return map;
    }

    /**
     * get Header Row From Source Columns Map
     */
    private List<String> getHeaderRowFromSourceColumnsMap() {
        // Copies the source map keys in insertion order, so the header matches the source column
        // order.
        List<String> hrrow = new ArrayList<>();
        for (String key : sourceColumnMap.keySet())
            hrrow.add(key);
        return hrrow;
    }
}
