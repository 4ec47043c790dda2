/*
 * Merges a change data set into a main data set. The change rows are reduced to the latest version
 * per ziw_row_id, joined to the main rows with a full outer join under aliases T and D, and each
 * output column is taken from D when the key column on D's side is non-null and from T otherwise.
 * The selection expressions are built as SQL strings, parsed by the session's parser into Columns,
 * and converted to a Scala Seq for select. The aliases in the strings must match the ones used in
 * the join.
 */
package consumers.genericrest;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.expressions.Expression;
import org.apache.spark.sql.catalyst.parser.ParseException;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.StructType;

import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * 
 * This class contains various methods which will help merging of incoming REST
 * data into Main table, matching rows on ziw_row_id and prioritizing updated
 * rows over old ones.
 *
 */

public class SparkMergeUtils {

	public Dataset<Row> getDataSet(SparkSession spark, String path, String storageFormat) {
		Dataset<Row> pathds = spark.read().format(storageFormat).load(path);
		return pathds;
	}

	/**
	 * Example: with columns [ziw_row_id, name] and naturalKey ziw_row_id, this gives
	 * "if(D.ziw_row_id IS NULL, T.name, D.name) AS name". Only the change set's columns appear in
	 * the output, so columns that exist only in the main set are dropped.
	 */
	public List<String> getSelectForMergeColumns(Dataset<Row> cdcDataSet, String naturalKey) {
		List<String> columnExpression = new ArrayList<String>();
		String[] columnNames = cdcDataSet.columns();
		for (String columnName : columnNames) {
			columnExpression.add(String.format("if(D.%s IS NULL, T.%s, D.%s) AS %s", naturalKey, columnName,
					columnName, columnName));
		}
		return columnExpression;
	}

	public List<Column> toColumnsFromExpression(SparkSession spark, List<String> expressions) {
		List<Column> expressionList = new ArrayList<Column>();
		for (String columnString : expressions) {
			Expression expression = getExpressionFromColumnString(spark, columnString);
			expressionList.add(new Column(expression));
		}
		return expressionList;
	}

	/**
	 * Parse failures are rethrown as IllegalArgumentException, so callers do not have to handle
	 * checked parser exceptions.
	 */
	public Expression getExpressionFromColumnString(SparkSession spark, String StringExpression) {
		try {
			return spark.sessionState().sqlParser().parseExpression(StringExpression);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Seq<Column> getColumnSeqFromExpressions(SparkSession spark, List<Column> expressions) {
		return JavaConversions.asScalaBuffer(expressions).toSeq();
	}

	public static Expression parseExpression(SparkSession spark, String expression) throws ParseException {
		return spark.sessionState().sqlParser().parseExpression(expression);
	}

	public static Column getColumnFromExp(SparkSession spark, String expression) throws ParseException {
		return new Column(parseExpression(spark, expression));
	}

	/**
	 * This method executes a full outer Join between main table and delta
	 * table on ziw_row_id. Before joining, the delta table keeps only the rows
	 * holding the maximum merge column value for each ziw_row_id.
	 */
	public Dataset<Row> getFullOuterJoin(SparkSession spark, Dataset<Row> mainTable, Dataset<Row> deltaTable,
			String naturalKey, String mergeColumn) {
		try {
			// Spark names the aggregate "max(col)", so it is renamed back to allow the join below.
			// Example: rows for id 7 with merge values 3 and 5 give (7, 5), so only the row with 5
			// survives; if two rows tie at the maximum, both survive.
			Dataset<Row> aggDataset = deltaTable.groupBy("ziw_row_id").agg(functions.max(mergeColumn))
					.withColumnRenamed("max(" + mergeColumn + ")", mergeColumn);

			// The "delta" alias lets select("delta.*") keep only the change set's columns and drop
			// the aggregate's copies.
			deltaTable = deltaTable.alias("delta").join(aggDataset,
					aggDataset.col("ziw_row_id").equalTo(deltaTable.col("ziw_row_id"))
					.and(aggDataset.col(mergeColumn).equalTo(deltaTable.col(mergeColumn)))).select("delta.*");

			StructType schema = deltaTable.schema();
			System.out.println("After aggregation schema is " + schema.toString());
			
			Column joinCond = getColumnFromExp(spark, "T.ziw_row_id = D.ziw_row_id");
			// A full outer join keeps main-only rows (D side null), change-only rows (T side null)
			// and matched rows, so the select below can keep the main values or take the changed
			// values.
			Dataset<Row> fullOuterJoin = mainTable.as("T").join(deltaTable.as("D"), joinCond, "fullouter");
			return fullOuterJoin;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 
	 * This is the entry method for Merge Utility
	 */
	public Dataset<Row> executeMerge(String mainPartitionPath, String changedPartitionath, SparkSession sparkSession,
			String naturalKey, String storageFromat, String mergeColumn) {
		Dataset<Row> mainds = getDataSet(sparkSession, mainPartitionPath, storageFromat);
		Dataset<Row> cdcds = getDataSet(sparkSession, changedPartitionath, storageFromat);
		// The join must come before the select, because the merge expressions refer to the T and D
		// aliases created by the join.
		Dataset<Row> joinds = getFullOuterJoin(sparkSession, mainds, cdcds, naturalKey, mergeColumn);
		List<String> columnStringNames = getSelectForMergeColumns(cdcds, naturalKey);
		List<Column> sqlColumnName = toColumnsFromExpression(sparkSession, columnStringNames);
		Seq<Column> scalaColumnCollection = getColumnSeqFromExpressions(sparkSession, sqlColumnName);
		joinds = joinds.select(scalaColumnCollection);

		return joinds;
	}

}
