/*
 * Writes a Spark DataFrame to an archive location and exposes it as an external Hive table.
 * writeToArchiveTable saves the data, appending for CDC jobs and overwriting otherwise, then calls
 * createTable. createTable builds a list of SQL statements with the public helpers and runs them
 * in order through spark.sql: create the database, drop the table, create an external table over
 * the saved location, and repair partitions when the table is partitioned. The helpers only append
 * strings to the caller's list and never execute anything themselves.
 */
package consumers.genericrest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DateType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.types.TimestampType;

public class DataWriteUtil {

	public static Logger LOG = Logger.getLogger(DataWriteUtil.class);

	/**
	 * Returns true only when a field matches waterMarkColumn ignoring case and has a Timestamp or
	 * Date type; a name match with a string type, or no match at all, gives false.
	 */
	public static boolean isTimeStampBasedWaterMark(StructField[] fields, String waterMarkColumn) {
		try {
			boolean isTimestampBasedWaterMarkColumn = false;
			for (StructField fld : fields) {
				if (fld.name().equalsIgnoreCase(waterMarkColumn)
						&& (fld.dataType() instanceof TimestampType || fld.dataType() instanceof DateType)) {
					isTimestampBasedWaterMarkColumn = true;
					break;
				}
			}
			return isTimestampBasedWaterMarkColumn;
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a new list with the same entries in the same order, so callers can change it without
	 * affecting the input list.
	 */
	public static List<String> getPartitionColumns(List<String> partitionColumns, boolean isPartitionedTable,
			boolean isArchive) {
		try {
			List<String> tablePartitionColumns = new ArrayList<>();
			if (partitionColumns.size() > 0) {
				for (String partitionKey : partitionColumns) {
					tablePartitionColumns.add(partitionKey);
				}
			}

			return tablePartitionColumns;
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException(e);
		}
	}

	public static void createTargetSchema(String schemaName, List<String> sqls) {
		try {
			// A null or empty schema name adds no statement, and the later statements then use an
			// unqualified table name.
			if (StringUtils.isNotEmpty(schemaName)) {
				sqls.add("create database if not exists " + schemaName);
			}
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException(e);
		}
	}

	public static void dropTableIfExists(String schemaName, String targetTableName, List<String> sqls) {
		try {
			// Qualifies the name when a schema is given, e.g. schema "raw" and table "orders" give
			// "drop table if exists raw.orders".
			if (StringUtils.isNotEmpty(schemaName)) {
				targetTableName = schemaName + "." + targetTableName;
			}

			sqls.add("drop table if exists " + targetTableName);
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException(e);
		}
	}

	public static void addPartitions(String schemaName, String targetTableName, List<String> sqls) {
		try {
			if (StringUtils.isNotEmpty(schemaName)) {
				targetTableName = schemaName + "." + targetTableName;
			}
			// MSCK REPAIR TABLE registers partition directories that already exist under the
			// location; the table is created after the data is written, so without this step the
			// partitioned table would show no rows.
			sqls.add("MSCK REPAIR TABLE " + targetTableName);
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException(e);
		}
	}

	public static void writeToArchiveTable(SparkSession sparkSession, String schemaName, String tableName,
			String storageFormat, String targetLocation, DataFrameWriter<Row> writer, StructType dfschema,
			List<String> partitionColumns, boolean isCDCJob) {
		try {
			SaveMode writeMode = null;
			// CDC runs add to the existing archive, while other runs replace it.
			if (isCDCJob) {
				writeMode = SaveMode.Append;
			} else {
				writeMode = SaveMode.Overwrite;
			}

			if (StringUtils.isNotEmpty(targetLocation)) {
				// Partitioning the writer lays out directories per partition value, which must
				// match the PARTITIONED BY clause generated for the table.
				if (partitionColumns.size() > 0) {
					writer.partitionBy(partitionColumns.toArray(new String[partitionColumns.size()]));
				}
				writer.mode(writeMode).format(storageFormat).save(targetLocation);
				// The table name gets a prefix, e.g. "orders" becomes "history_orders"; it is
				// dropped and recreated on each call, and because it is external, dropping it
				// leaves the saved files in place.
				createTable(sparkSession, schemaName, "history_" + tableName, partitionColumns, storageFormat,
						targetLocation, dfschema);
			} else {
				LOG.info("Archive location not specified so skipping archive table creation");
			}
		} catch (Exception e) {
			throw new RuntimeException("Error while writing data to archive location", e);
		}
	}

	private static void createTable(SparkSession spark, String schemaName, String tableName,
			List<String> partitionColumns, String storageFormat, 
			String targetLocation, StructType dfschema) {
		try {
			// The order matters: the database must exist before the drop and create, and the table
			// must exist before its partitions are repaired.
			if (StringUtils.isNotEmpty(tableName)) {
				List<String> sqls = new ArrayList<>();
				createTargetSchema(schemaName, sqls);
				dropTableIfExists(schemaName, tableName, sqls);
				sqls.add(createTableStatement(schemaName, tableName, partitionColumns, storageFormat,
						targetLocation, dfschema));
				if (partitionColumns.size() > 0) {
					addPartitions(schemaName, tableName, sqls);
				}
				for (String sql : sqls) {
					spark.sql(sql);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String createTableStatement(String schemaName, String tableName, List<String> partitionColumns,
			String storageFormat, String targetLocation, StructType dfschema) {
		try {
			if (StringUtils.isNotEmpty(schemaName)) {
				tableName = schemaName + "." + tableName;
			}
			List<String> primaryPartitionFields = new ArrayList<>();

			StringBuilder query = new StringBuilder();
			// Example: fields id int, name string, dt string, partitions [dt], schema raw, format
			// parquet and location /a give "CREATE EXTERNAL TABLE raw.history_orders ( id int,name
			// string) PARTITIONED BY (dt string) STORED AS parquet LOCATION '/a'".
			query.append("CREATE EXTERNAL TABLE ").append(tableName);
			query.append(" ( ");
			List<String> cols = new ArrayList<>();
			StructField[] fields = dfschema.fields();
			for (StructField fld : fields) {
				// Hive rejects a column that is listed both as a regular column and as a partition
				// column, so partition columns are left out of the regular list.
				if (!containsPrimaryKey(partitionColumns, fld)) {
					cols.add(fld.name() + " " + fld.dataType().simpleString());
				}
			}
			// Partition columns follow the order of partitionColumns, not the schema order; they
			// keep the field's own casing and type, and a name missing from the schema is skipped.
			for (String partitionColumn : partitionColumns) {
				for (StructField fld : fields) {
					if (partitionColumn.equalsIgnoreCase(fld.name())) {
						primaryPartitionFields.add(fld.name() + " " + fld.dataType().simpleString());
					}
				}
			}

			query.append(String.join(",", cols)).append(")");
			if (partitionColumns.size() > 0) {
				query.append(" PARTITIONED BY ").append("(").append(String.join(",", primaryPartitionFields))
						.append(") ");
			}

			query.append("STORED AS ").append(storageFormat);
			query.append(" LOCATION ").append("'").append(targetLocation).append("'");
			return query.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns true when the field's name equals one of the given partition columns, ignoring case.
	 */
	private static boolean containsPrimaryKey(List<String> primaryPartitionKeys, StructField field) {
		for (String colName : primaryPartitionKeys) {
			if (field.name().equalsIgnoreCase(colName)) {
				return true;
			}
		}
		return false;
	}

}
