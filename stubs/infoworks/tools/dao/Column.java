package infoworks.tools.dao;

import com.mongodb.DBObject;

import java.io.Serializable;

/**
 * Stand-in for the platform library (not served by any registry): one column of a table, read
 * from a document of the table's "columns": name, original_name (default name), sql_type (a
 * java.sql.Types code), original_sql_type (default sql_type), format; partition_key_derive_column
 * or split_by_key_derive_column mark a derived column, regex (with parent_col) a column cut out
 * of another by a regex, from_file_name a column taken from the file name.
 */
public class Column implements Serializable {

    private final String name;
    private final String origName;
    private final int sqlType;
    private final Integer orginalSqlType;
    private final String format;
    private final boolean auditCol;
    private final boolean derivedColumn;
    private final boolean fromRegex;
    private final boolean fromFileName;

    public Column(DBObject column) {
        this.name = (String) column.get("name");
        this.origName = column.containsField("original_name") ? (String) column.get("original_name") : name;
        this.sqlType = ((Number) column.get("sql_type")).intValue();
        this.orginalSqlType = column.containsField("original_sql_type")
                ? ((Number) column.get("original_sql_type")).intValue() : sqlType;
        this.format = (String) column.get("format");
        this.auditCol = false;
        this.derivedColumn = column.containsField("partition_key_derive_column")
                || column.containsField("split_by_key_derive_column");
        this.fromRegex = column.containsField("regex");
        this.fromFileName = Boolean.TRUE.equals(column.get("from_file_name"));
    }

    /** An audit column, which the platform adds to every table. */
    public Column(String name, int sqlType) {
        this.name = name;
        this.origName = name;
        this.sqlType = sqlType;
        this.orginalSqlType = sqlType;
        this.format = null;
        this.auditCol = true;
        this.derivedColumn = false;
        this.fromRegex = false;
        this.fromFileName = false;
    }

    public String getName() {
        return name;
    }

    public String getOrigName() {
        return origName;
    }

    public int getSqlType() {
        return sqlType;
    }

    public Integer getOrginalSqlType() {
        return orginalSqlType;
    }

    public String getFormat() {
        return format;
    }

    public boolean isAuditCol() {
        return auditCol;
    }

    public boolean isDerivedColumn() {
        return derivedColumn;
    }

    public boolean isFromRegex() {
        return fromRegex;
    }

    public boolean isFromFileName() {
        return fromFileName;
    }
}
