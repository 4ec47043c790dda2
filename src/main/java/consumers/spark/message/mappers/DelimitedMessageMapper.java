/*
 * Turns a batch of Kafka records holding delimited text into rows serialized with a
 * binary-sortable SerDe, each paired with an integer partition key. The constructor derives flags
 * and column metadata once, and call runs setUp to build the per-batch state: schemas, inspectors,
 * date parser and error writer. parseRecords then hands all records to the handler, which parses
 * them into row objects and collects failures. getOutRecord fills derived, row-id and audit
 * columns, serializes each row and computes its key. Failures are written through the error
 * writer, which is closed before call sorts the buffered tuples and returns them.
 */
package consumers.spark.message.mappers;

import com.mongodb.DBObject;

import consumers.spark.job.util.StreamJobParams;
import consumers.spark.message.handlers.DelimitedMessageHandler;
import consumers.spark.message.utils.KeySort;
import consumers.spark.message.utils.MosWriteUtils;
import consumers.spark.message.utils.ProcessRecordUtil;
import consumers.spark.message.utils.SchemaUtils;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.dao.Column;
import infoworks.tools.filecrawler.Utils;
import infoworks.tools.filecrawler.generic.csv.inputformat.dateparsers.DateParser;
import infoworks.tools.filecrawler.generic.csv.inputformat.dateparsers.DateParserFactory;
import infoworks.tools.format.FormatUtils;
import infoworks.tools.mrcommons.IWHelper;
import infoworks.tools.utils.IWUtil;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import scala.Tuple2;

public class DelimitedMessageMapper extends AbstractMessageMapper {

	protected SchemaUtils scu;
	protected StreamJobParams params;
	protected DelimitedMessageHandler handler;

	/**
	 * True when the configured RDD partition count is 0 or 1; getOutRecord then forces every tuple
	 * key to 1.
	 */
	protected boolean isOnePartition;
	protected boolean groupRecords;
	protected boolean isImpalaSupport;

	protected FormatUtils format;
	protected TypeInfo typeInfo;
	protected SettableStructObjectInspector inspector;
	protected BinarySortableSerDe binarySerde;
	protected Map<String, StructField> fieldMap;

	/**
	 * Output buffer of (partition key, processed record) pairs; setUp makes a new list, so each
	 * call starts empty.
	 */
	protected ArrayList<Tuple2<Integer, ConsumerRecord<String, byte[]>>> tupleRecords;

	protected TypeInfo errTypeInfo;
	protected SettableStructObjectInspector errorOip;
	protected BinarySortableSerDe errorBinarySerde;
	protected SettableStructObjectInspector errorInspector;
	/**
	 * Rebuilt in every setUp with a random UUID, so each batch writes error records under its own
	 * file prefix.
	 */
	protected String errorRecordPath;
	protected MultipleOutputs<NullWritable, Writable> errorMos;

	protected List<Column> orderedColumns;
	protected TypeInfo csvOrderSchema;

	protected Map<String, String> formatMap;
	/**
	 * Passed to Utils.getQueryOrderColumnsList, so orderedColumns includes the audit columns.
	 */
	private boolean addAuditing = true;
	protected JSONArray regexDerivedColumns;
	/**
	 * Passed to the format-map builder and tested first in getDateParser.
	 */
	protected boolean jdbcAsDefaultDF = false;
	protected JSONArray fileNameColsJson;
	protected Map<String, Pattern> patternCache;
	protected String nullString;
	protected SerDe serde;
	protected Map<String, String> typeMap = null;
	protected Map<String, TypeInfo> typeInfoMap;

	protected DateParser dateParser;
	/**
	 * Names of columns whose original SQL type is DATE; filled only when Impala support is on, and
	 * kept in their stored case.
	 */
	protected Set<String> impalaDateColNameList;
	/**
	 * Lowercased names of CHAR and NCHAR columns, handed to the handler during parsing.
	 */
	protected Set<String> charColNameList;
	/**
	 * Field names of csvOrderSchema, in the order the handler maps delimited fields to columns.
	 */
	protected List<String> csvColNames;
	private boolean ignoreExtraColumns;
	protected JSONParser jsonparser;

	/**
	 * Builds only what stays fixed across batches; any failure is rethrown as an IWException.
	 */
	public DelimitedMessageMapper(SchemaUtils scu, StreamJobParams params) {
		try {
			this.scu = scu;
			this.params = params;
			this.handler = new DelimitedMessageHandler(scu, params);
			// For example, a partition count of 0 or 1 gives true, and a count of 4 gives false.
			if (params.getNumberOfRddPartitions() == 0 || params.getNumberOfRddPartitions() == 1) {
				isOnePartition = true;
			} else {
				isOnePartition = false;
			}

			if (params.isGroupMessages()) {
				groupRecords = true;
			} else {
				groupRecords = false;
			}
			if (params.isImplaSupport()) {
				isImpalaSupport = true;
			} else {
				isImpalaSupport = false;
			}

			nullString = this.params.getCsvNullString();

			orderedColumns = Utils.getQueryOrderColumnsList(scu.getTableObject(), addAuditing);

			formatMap = ProcessRecordUtil.getFormatMap(orderedColumns, jdbcAsDefaultDF, this.params);
			// Must run after isImpalaSupport is set, because getImpalaDateTypes returns an empty
			// set while the flag is false.
			impalaDateColNameList = getImpalaDateTypes();
			charColNameList = getCharTypes();

		} catch (Exception e) {
			e.printStackTrace();
			throw new IWException("Error initializing map ", e);
		}
	}

	/**
	 * Rebuilds all per-batch state from the schema and params. call invokes it before any parsing,
	 * because parseRecords and getOutRecord read these fields.
	 */
	public void setUp() {
		try {
			jsonparser = new JSONParser();
			format = ProcessRecordUtil.getFormatUtils(scu.getOutputFormat(), isImpalaSupport);
			serde = format.getSerde();
			typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(scu.getHiveSchemaString());
			inspector = format.getSettableStructObjectInspector(typeInfo);
			binarySerde = FormatUtils.createBinarySerde(typeInfo);
			// Column name to StructField for the output schema, used to set and read fields on
			// parsed rows.
			fieldMap = FormatUtils.getNameToStructFieldMap(inspector);

			tupleRecords = new ArrayList<>();

			errTypeInfo = FormatUtils.getErrorTypeInfo();
			errorOip = format.getSettableStructObjectInspector(errTypeInfo);
			errorBinarySerde = FormatUtils.createBinarySerde(errTypeInfo);
			errorInspector = format.getReducerOPOI(errTypeInfo);

			// Error record path and writer
			errorRecordPath = params.getErrorRecordPath() + params.getJobid().toHexString() + "/records/"
					+ UUID.randomUUID().toString() + "_part";

			// The writer is opened with the base error path; cleanUp closes it once the batch
			// ends.
			errorMos = MosWriteUtils.initializeMOS(scu, params.getErrorRecordPath(), true);

			csvOrderSchema = ProcessRecordUtil.getCSVOrderSchema(orderedColumns, format);

			// Column name to type string, derived from the Hive type info and passed to the
			// handler.
			typeMap = IWHelper.getTypeMap(typeInfo);

			typeInfoMap = FormatUtils.getTypeMap(inspector);

			// The parser class depends on the flags in getDateParser; it is configured a few lines
			// below.
			dateParser = getDateParser();

			JSONParser parser = new JSONParser();
			// Round-trips formatMap through json-simple to get a JSON string of column formats.
			// The parser reads it from the "csv.dateformat.map" key because initialize takes a
			// Hadoop Configuration.
			JSONObject obj = (JSONObject) parser.parse(JSONObject.toJSONString(formatMap));
			String formatJson = obj.toJSONString();

			Configuration conf = new Configuration();
			conf.set("csv.dateformat.map", formatJson);
			dateParser.initialize(conf);

			regexDerivedColumns = new JSONArray();

			// A null or empty config string leaves an empty array, so fillRegexColumns has no
			// columns to derive.
			if (StringUtils.isNotEmpty(this.scu.getRegexDerivedColumns()))
				regexDerivedColumns = (JSONArray) jsonparser.parse(this.scu.getRegexDerivedColumns());

			// csvOrderSchema must be a struct type; any other type makes this cast throw, which is
			// wrapped in the IWException below.
			StructTypeInfo info = (StructTypeInfo) csvOrderSchema;
			csvColNames = info.getAllStructFieldNames();
			ignoreExtraColumns = params.isIgnoreExtraColumns();
		} catch (Exception e) {
			throw new IWException("Error while setting up DelimiteMessageMapper", e);
		}
	}

	/**
	 * Handles one partition of records. It runs setUp, buffers the input into a list, parses and
	 * converts it, and sorts the tuples with KeySort. The returned iterator is over the fully
	 * built in-memory list.
	 */
	@Override
	public Iterator<Tuple2<Integer, ConsumerRecord<String, byte[]>>> call(Iterator<ConsumerRecord<String, String>> records) {
		try {
			setUp();
			List<ConsumerRecord<String, String>> inputRecords = ProcessRecordUtil.getInpuRecordsFromIterator(records);
			parseRecords(inputRecords);
			Collections.sort(tupleRecords, new KeySort());
			return tupleRecords.iterator();

		} catch (Exception e) {
			e.printStackTrace();
			throw new IWException("Error while converting records to in memory format", e);
		}
	}

	/**
	 * Order matters. The handler puts records it cannot parse into errorMap. getOutRecord adds
	 * conversion failures to the same map. Only then are errors written, and the writer is closed
	 * last, also when a step throws. HashMap iteration order is unspecified, so output order comes
	 * only from the sort in call().
	 */
	private void parseRecords(List<ConsumerRecord<String, String>> inputRecords) throws IOException, InterruptedException {
		// Keyed by the source record, so a record that fails twice keeps only the last message put
		// for it.
		Map<ConsumerRecord<String, String>, String> errorMap = new HashMap<>();
		try {
			// Returns each parsable record mapped to its row object; records it cannot parse go
			// into errorMap instead.
			Map<ConsumerRecord<String, String>, Object> parsedRecords = this.handler.getValueMap(inputRecords, format, fieldMap, inspector, csvColNames, dateParser, typeMap, charColNameList, nullString, impalaDateColNameList, typeInfoMap, errorMap, ignoreExtraColumns, params.isGroupMessages());
			for (Map.Entry<ConsumerRecord<String, String>, Object> parsedrecord : parsedRecords.entrySet()) {
				getOutRecord(format, inspector, binarySerde, fieldMap, parsedrecord.getKey(), parsedrecord.getValue(), errorMap, tupleRecords);
			}
			for (Map.Entry<ConsumerRecord<String, String>, String> entry : errorMap.entrySet()) {
				ProcessRecordUtil.writeErrorRecord(this.params.getJobid().toHexString(), errorOip, errorBinarySerde, errorInspector, entry.getKey(), this.errorMos, format, errorRecordPath, entry.getValue());
			}
		} finally {
			cleanUp();
		}
	}

	/**
	 * Nulling the field after close makes a second call do nothing.
	 */
	private void cleanUp() throws IOException, InterruptedException {
		if (errorMos != null) {
			errorMos.close();
			errorMos = null;
		}
	}

	/**
	 * A record enters tupleRecords only if every step succeeds. Any exception stores the stack
	 * trace and the parsed row in errorMap, and the record is left out of the output.
	 */
	private void getOutRecord(FormatUtils format, SettableStructObjectInspector inspector, BinarySortableSerDe binarySerde, Map<String, StructField> fieldMap, ConsumerRecord<String, String> record, Object parsedRecord,
														Map<ConsumerRecord<String, String>, String> errorMap, ArrayList<Tuple2<Integer, ConsumerRecord<String, byte[]>>> tupleRecords) {

		try {
			ProcessRecordUtil.fillRegexColumns(parsedRecord, regexDerivedColumns, inspector, fieldMap);
			// Built from the natural key columns and the secondary partition setting; the audit
			// columns and the secondary partition number both need it.
			String rowId = ProcessRecordUtil.getRowId(parsedRecord, this.scu.getNaturalKeyList(), this.scu.getSecendoryPartition(), inspector, fieldMap);
			ProcessRecordUtil.addAuditColumns(parsedRecord, rowId, this.scu.getEndDateString(), this.scu.getEndTimestampString(), this.scu.getStatusFlag(), isImpalaSupport, inspector, fieldMap);
			// Serialized only after the regex and audit columns are filled, so the bytes include
			// them.
			byte[] byteRow = ProcessRecordUtil.getBinary(parsedRecord, binarySerde, inspector);
			Integer secondary_partition = ProcessRecordUtil.getSecendoryPartition(rowId, this.scu.getSecendoryPartition());
			String key = ProcessRecordUtil.getTupleKey(byteRow, secondary_partition, inspector, fieldMap, this.scu.getPartitionKeyColumnList(), format, binarySerde, params.isEncodedPartition());
			// Keeps the source topic, partition and offset, and swaps the key for the computed
			// partition key and the value for the serialized row.
			ConsumerRecord<String, byte[]> processedRecord = new ConsumerRecord<String, byte[]>(record.topic(), record.partition(), record.offset(), key, byteRow);
			Integer tupleKey = getTupleKey(key);
			if (isOnePartition)
				tupleKey = 1;
			tupleRecords.add(new Tuple2<Integer, ConsumerRecord<String, byte[]>>(tupleKey, processedRecord));
		} catch (Exception e) {
			errorMap.put(record, ExceptionUtils.getStackTrace(e) + " " + parsedRecord);
		}
	}

	/**
	 * Hashes the MD5 hex of the key with String.hashCode and masks off the sign bit, so the result
	 * lies between 0 and 2147483647. For example, a hashCode of -5 becomes 2147483643. Equal keys
	 * always give the same value, but distinct keys can collide.
	 */
	private int getTupleKey(String key) {
		return DigestUtils.md5Hex(key).hashCode() & Integer.MAX_VALUE;
	}

	/**
	 * jdbcAsDefaultDF wins first, then the microsecond flag picks the "cms" family, and the
	 * local-time flag picks the local variant. For example, microseconds off and local time on
	 * gives "jodaformatlocalTime".
	 */
	private DateParser getDateParser() {
		if (this.jdbcAsDefaultDF) {
			return DateParserFactory.getDateParser("jdbc");
		} else if (params.getParseMicroSecondsInTimeStamp()) {
			if (params.getParseTimeAsLocalTime()) {
				return DateParserFactory.getDateParser("cmsLocalTime");
			} else {
				return DateParserFactory.getDateParser("cms");
			}
		} else {
			if (params.getParseTimeAsLocalTime()) {
				return DateParserFactory.getDateParser("jodaformatlocalTime");
			} else {
				return DateParserFactory.getDateParser("jodaformat");
			}
		}
	}

	Set<String> getImpalaDateTypes() {
		Set<String> impalaDateColNameList = new HashSet<String>();
		if (this.isImpalaSupport) {
			DBObject dbObject = this.params.getTableObject();
			List<Column> queryOrderColumnsList = IWUtil.getQueryOrderColumnsList(dbObject);

			for (Column column : queryOrderColumnsList) {
				// Compares the original SQL type, not the current one, against
				// java.sql.Types.DATE.
				if (Types.DATE == column.getOrginalSqlType().intValue()) {
					impalaDateColNameList.add(column.getName());
				}
			}
		}
		return impalaDateColNameList;
	}

	/**
	 * Runs whatever the Impala setting, and matches on the current SQL type; names are lowercased.
	 */
	Set<String> getCharTypes() {
		Set<String> charTypes = new HashSet<>();
		DBObject dbObject = this.params.getTableObject();
		List<Column> queryOrderColumnsList = IWUtil.getQueryOrderColumnsList(dbObject);
		for (Column column : queryOrderColumnsList) {
			if (Types.CHAR == column.getSqlType() || Types.NCHAR == column.getSqlType()) {
				charTypes.add(column.getName().toLowerCase());
			}
		}
		return charTypes;
	}
}
