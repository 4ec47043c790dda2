package infoworks.tools.hive;

import com.mongodb.DBObject;

import infoworks.tools.impala.ImpalaJDBCHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base32;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.TableIdentifier;
import org.apache.spark.sql.catalyst.catalog.CatalogStorageFormat;
import org.apache.spark.sql.catalyst.catalog.CatalogTable;
import org.apache.spark.sql.catalyst.catalog.CatalogTablePartition;
import org.apache.spark.sql.catalyst.catalog.CatalogTableType;
import org.apache.spark.sql.catalyst.catalog.SessionCatalog;
import org.apache.spark.sql.catalyst.parser.CatalystSqlParser$;
import org.apache.spark.sql.internal.HiveSerDe;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.collection.immutable.Map;
import scala.collection.immutable.Map$;

/**
 * Stand-in for the platform library (not served by any registry): Hive tables, made through
 * the catalog of the running Spark application (its Hive metastore; start Spark with
 * spark.sql.catalogImplementation=hive). Partition folders hold the partition values in order,
 * one folder level each (Base32 encoded when the partition is encoded).
 */
public class HiveUtils {

    private static final Logger LOG = LoggerFactory.getLogger(HiveUtils.class);

    public static String getHiveSchemaName(DBObject source) {
        return source.get("hive_schema").toString();
    }

    /**
     * Creates the database and an external table of that format over the location, partition
     * columns only as partition columns, and registers the partition folders found under it.
     * Returns whether it worked.
     */
    public static boolean createHiveTable(String schemaName, String tableName, String location, TypeInfo typeInfo,
                                          List<String> partitionColumns, String jobId, String jobType,
                                          boolean dropAndCreate, String formatName, boolean isEncodedPartition,
                                          boolean unused) {
        try {
            SparkSession spark = SparkSession.builder().getOrCreate();
            spark.sql("CREATE DATABASE IF NOT EXISTS `" + schemaName.replace("`", "``") + "`");
            SessionCatalog catalog = spark.sessionState().catalog();
            TableIdentifier identifier = new TableIdentifier(tableName, Option.apply(schemaName));
            if (dropAndCreate) {
                catalog.dropTable(identifier, true, false);
            }
            StructTypeInfo struct = (StructTypeInfo) typeInfo;
            List<StructField> dataFields = new ArrayList<>();
            List<StructField> partitionFields = new ArrayList<>();
            for (String partitionColumn : partitionColumns) {
                for (int i = 0; i < struct.getAllStructFieldNames().size(); i++) {
                    if (struct.getAllStructFieldNames().get(i).equalsIgnoreCase(partitionColumn)) {
                        partitionFields.add(field(struct, i));
                    }
                }
            }
            for (int i = 0; i < struct.getAllStructFieldNames().size(); i++) {
                if (!partitionColumns.stream().anyMatch(struct.getAllStructFieldNames().get(i)::equalsIgnoreCase)) {
                    dataFields.add(field(struct, i));
                }
            }
            List<String> partitionNames = new ArrayList<>();
            for (StructField partitionField : partitionFields) {
                partitionNames.add(partitionField.name());
            }
            dataFields.addAll(partitionFields);
            HiveSerDe serde = HiveSerDe.sourceToSerDe(formatName).get();
            Path root = new Path(location);
            CatalogStorageFormat storage = storage(root, serde);
            CatalogTable table = new CatalogTable(identifier, CatalogTableType.EXTERNAL(), storage,
                    new StructType(dataFields.toArray(new StructField[0])), Option.apply("hive"),
                    JavaConverters.asScalaBuffer(partitionNames).toList(), CatalogTable.apply$default$7(),
                    CatalogTable.apply$default$8(), CatalogTable.apply$default$9(), CatalogTable.apply$default$10(),
                    CatalogTable.apply$default$11(), CatalogTable.apply$default$12(), CatalogTable.apply$default$13(),
                    CatalogTable.apply$default$14(), CatalogTable.apply$default$15(), CatalogTable.apply$default$16(),
                    CatalogTable.apply$default$17(), CatalogTable.apply$default$18(), CatalogTable.apply$default$19(),
                    CatalogTable.apply$default$20());
            catalog.createTable(table, true, false);
            if (!partitionNames.isEmpty()) {
                List<CatalogTablePartition> partitions = new ArrayList<>();
                FileSystem fs = root.getFileSystem(spark.sparkContext().hadoopConfiguration());
                if (fs.exists(root)) {
                    findPartitions(fs, root, partitionNames, new ArrayList<>(), isEncodedPartition, serde, partitions);
                }
                if (!partitions.isEmpty()) {
                    catalog.createPartitions(identifier, JavaConverters.asScalaBuffer(partitions).toList(), true);
                }
            }
            return true;
        } catch (Exception e) {
            LOG.error("Error creating hive table " + schemaName + "." + tableName, e);
            return false;
        }
    }

    public static ImpalaJDBCHelper buildImpalaJDBCHelper(String schemaName, String jobId, String jobType) {
        return new ImpalaJDBCHelper(schemaName, jobId, jobType);
    }

    private static StructField field(StructTypeInfo struct, int i) {
        return new StructField(struct.getAllStructFieldNames().get(i),
                CatalystSqlParser$.MODULE$.parseDataType(struct.getAllStructFieldTypeInfos().get(i).getTypeName()), true,
                Metadata.empty());
    }

    private static CatalogStorageFormat storage(Path location, HiveSerDe serde) {
        return new CatalogStorageFormat(Option.apply(location.toUri()), serde.inputFormat(), serde.outputFormat(),
                serde.serde(), false, Map$.MODULE$.<String, String>empty());
    }

    private static void findPartitions(FileSystem fs, Path dir, List<String> names, List<String> values,
                                       boolean isEncodedPartition, HiveSerDe serde,
                                       List<CatalogTablePartition> partitions) throws Exception {
        if (values.size() == names.size()) {
            Map<String, String> spec = Map$.MODULE$.<String, String>empty();
            for (int i = 0; i < names.size(); i++) {
                spec = spec.$plus(new Tuple2<>(names.get(i), values.get(i)));
            }
            partitions.add(new CatalogTablePartition(spec, storage(dir, serde), Map$.MODULE$.<String, String>empty(),
                    System.currentTimeMillis(), -1, Option.empty()));
            return;
        }
        for (FileStatus status : fs.listStatus(dir)) {
            String name = status.getPath().getName();
            if (status.isDirectory() && !name.startsWith("_") && !name.startsWith(".")) {
                List<String> next = new ArrayList<>(values);
                next.add(isEncodedPartition ? new String(new Base32().decode(name)) : name);
                findPartitions(fs, status.getPath(), names, next, isEncodedPartition, serde, partitions);
            }
        }
    }
}
