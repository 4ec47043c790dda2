/*
 * Turns a batch of Kafka records holding JSON text into binary-sortable rows, each paired with an
 * integer partition key. setUp builds the output schema and the input record schema from the table
 * configuration, plus the JSON path used to find records. call then passes each non-empty value to
 * the handler, which may yield several row objects per message. getRecord fills derived, row-id
 * and audit columns, serializes each row and computes its key. Failures are written to the error
 * output as soon as they occur, record by record. The writer is then closed and the collected
 * tuples are sorted and returned.
 */
package consumers.spark.message.mappers;

import com.mongodb.util.JSON;

import consumers.spark.job.util.StreamJobParams;
import consumers.spark.message.handlers.SemiStructuredMessageHandler;
import consumers.spark.message.utils.KeySort;
import consumers.spark.message.utils.MosWriteUtils;
import consumers.spark.message.utils.ProcessRecordUtil;
import consumers.spark.message.utils.SchemaUtils;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.filecrawler.Utils;
import infoworks.tools.filecrawler.generic.typedetection.PathElement;
import infoworks.tools.filecrawler.generic.typedetection.StructDatatype;
import infoworks.tools.format.FormatUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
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

public class SemiStructuredMessageMapper extends AbstractMessageMapper {

	protected SchemaUtils scu;
	protected StreamJobParams params;
	protected SemiStructuredMessageHandler handler;

	/**
	 * True when the configured RDD partition count is 0 or 1; getRecord then forces every tuple
	 * key to 1.
	 */
	protected boolean isOnePartition;
	protected boolean groupRecords;
	protected boolean isImpalaSupport;

	protected List<Map<String, String>> recordsMap;
	protected FormatUtils format;
	protected TypeInfo typeInfo;
	protected SettableStructObjectInspector inspector;
	protected BinarySortableSerDe binarySerde;
	protected Map<String, StructField> fieldMap;

	protected ArrayList<Tuple2<Integer, ConsumerRecord<String, byte[]>>> tupleRecords;

	protected JSONParser jsonparser;
	/**
	 * The table object serialized with the MongoDB JSON helper, then parsed into tableObject so
	 * the json-simple based Utils helpers can read it.
	 */
	protected String tableJsonString;
	protected JSONObject tableObject;
	protected JSONArray regexDerivedColumns;
	/**
	 * Input structure derived from the table JSON; setUp attaches its type info and inspector so
	 * the handler gets all three together.
	 */
	protected StructDatatype structDatatype;
	protected TypeInfo inputRecordTypeInfo;
	protected ObjectInspector inputRecordObjectInfo;
	protected SettableStructObjectInspector inputRecordInspector;
	protected List<StructField> hiveFields;
	/**
	 * Field lookup for the input record schema, separate from fieldMap, which covers the output
	 * schema.
	 */
	protected Map<String, StructField> inputRecordFieldMap;

	protected TypeInfo errTypeInfo;
	protected SettableStructObjectInspector errorOip;
	protected BinarySortableSerDe errorBinarySerde;
	protected SettableStructObjectInspector errorInspector;
	protected String errorRecordPath;
	protected MultipleOutputs<NullWritable, Writable> errorMos;

	protected JSONArray schemaAsArray;
	/**
	 * path comes from the table object; rootPath is resolved from path and the json_schema array,
	 * and both go to the handler.
	 */
	protected LinkedList<PathElement> path;
	protected LinkedList<PathElement> rootPath;
	protected Map<String, String> valueMap;

	/**
	 * Stores params and derives flags only; every schema-dependent object is built later in setUp.
	 */
	public SemiStructuredMessageMapper(SchemaUtils scu, StreamJobParams params) {
		try {
			this.scu = scu;
			this.params = params;
			this.handler = new SemiStructuredMessageHandler(scu, params);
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
		} catch (Exception e) {
			e.printStackTrace();
			throw new IWException("Error initializing map ", e);
		}
	}

	public void setUp() {
		try {
			recordsMap = new ArrayList<>();
			format = ProcessRecordUtil.getFormatUtils(scu.getOutputFormat(), isImpalaSupport);

			typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(scu.getHiveSchemaString());
			// The output inspector comes from getReducerOPOI, which differs from the delimited
			// mapper.
			inspector = format.getReducerOPOI(typeInfo);
			binarySerde = FormatUtils.createBinarySerde(typeInfo);

			fieldMap = FormatUtils.getNameToStructFieldMap(inspector);

			tupleRecords = new ArrayList<>();

			jsonparser = new JSONParser();

			tableJsonString = JSON.serialize(params.getTableObject());
			tableObject = (JSONObject) jsonparser.parse(tableJsonString);

			regexDerivedColumns = new JSONArray();
			if (StringUtils.isNotEmpty(this.scu.getRegexDerivedColumns()))
				regexDerivedColumns = (JSONArray) jsonparser.parse(this.scu.getRegexDerivedColumns());

			structDatatype = Utils.getDatatype(tableJsonString, false);
			inputRecordTypeInfo = Utils.toTypeInfo(structDatatype, format);
			inputRecordObjectInfo = format.getObjectInspector(inputRecordTypeInfo);
			inputRecordInspector = (SettableStructObjectInspector) inputRecordObjectInfo;
			// An unchecked cast of the inspector's field list to StructField.
			hiveFields = (List<StructField>) inputRecordInspector.getAllStructFieldRefs();
			structDatatype.setInfo(inputRecordTypeInfo);
			structDatatype.setOip(inputRecordObjectInfo);
			inputRecordFieldMap = FormatUtils.getNameToStructFieldMap(inputRecordInspector);

			errTypeInfo = FormatUtils.getErrorTypeInfo();
			errorOip = format.getSettableStructObjectInspector(errTypeInfo);
			errorBinarySerde = FormatUtils.createBinarySerde(errTypeInfo);
			errorInspector = format.getReducerOPOI(errTypeInfo);

			// Error record path and writer
			errorRecordPath = params.getErrorRecordPath() + params.getJobid().toHexString() + "/records/" + UUID.randomUUID().toString() + "_part";
			errorMos = MosWriteUtils.initializeMOS(scu, params.getErrorRecordPath(), true);

			// Reads tableObject's "ingestion_configuration", then its "json_schema", expecting a
			// JSON array.
			schemaAsArray = (JSONArray) Utils.checkKeyAndGet((JSONObject) Utils.checkKeyAndGet(tableObject, "ingestion_configuration"), "json_schema");
			path = Utils.getPath(tableObject);
			rootPath = Utils.getRootPath(path, schemaAsArray);
			valueMap = new HashMap<>();

		} catch (Exception e) {
			throw new IWException("Error while setting up SemiStructuredMessageMapper", e);
		}
	}

	@Override
	public Iterator<Tuple2<Integer, ConsumerRecord<String, byte[]>>> call(Iterator<ConsumerRecord<String, String>> records) throws Exception {
		try {
			setUp();
			List<ConsumerRecord<String, String>> inputRecords = ProcessRecordUtil.getInpuRecordsFromIterator(records);
			for (ConsumerRecord<String, String> record : inputRecords) {
				// A new map per record, keyed by the offset as a string, so errors from different
				// records never mix.
				Map<String, String> errorMap = new HashMap<>();
				if (StringUtils.isNotEmpty(record.value())) {
					List<Object> parsedRecords = new ArrayList<>();
					try {
						// The value is encoded as UTF-8 bytes; the handler may add messages to
						// errorMap and returns the row objects found along rootPath.
						parsedRecords = this.handler.getParsedRecord(record.value().getBytes(StandardCharsets.UTF_8), rootPath, path, structDatatype, format, inputRecordFieldMap, errorMap, String.valueOf(record.offset()));
					} catch (Exception e) {
						// parsedRecords is still the empty list here, so the loop below does
						// nothing. The error record carries whatever errorMap held when the
						// handler threw.
						ProcessRecordUtil.writeErrorRecord(this.params.getJobid().toHexString(), errorOip, errorBinarySerde, errorInspector, record, this.errorMos, format, errorRecordPath, errorMap);
					}
					// Rows are converted one by one; a failing row writes an error and the loop
					// goes on with the rest.
					for (int i = 0; i < parsedRecords.size(); i++) {
						try {
							Object parsedRecord = parsedRecords.get(i);
							Tuple2<Integer, ConsumerRecord<String, byte[]>> outRecord = getRecord(format, inspector, binarySerde, fieldMap, regexDerivedColumns, record, parsedRecord);
							this.tupleRecords.add(outRecord);
						} catch (Exception e) {
							// Every row of one record shares the offset key, so each failure
							// replaces the earlier message before the map is written.
							errorMap.put(String.valueOf(record.offset()), ExceptionUtils.getStackTrace(e));
							ProcessRecordUtil.writeErrorRecord(this.params.getJobid().toHexString(), errorOip, errorBinarySerde, errorInspector, record, this.errorMos, format, errorRecordPath, errorMap);
						}
					}
				} else {
					// Covers both null and empty values, as tested by StringUtils.isNotEmpty.
					errorMap.put(String.valueOf(record.offset()), "Null record");
					ProcessRecordUtil.writeErrorRecord(this.params.getJobid().toHexString(), errorOip, errorBinarySerde, errorInspector, record, this.errorMos, format, errorRecordPath, errorMap);
				}
			}
			// Closes the error writer after all records are handled and before sorting; the catch
			// block closes it too.
			cleanUp();
			Collections.sort(tupleRecords, new KeySort());
			return tupleRecords.iterator();
		} catch (Exception e) {
			e.printStackTrace();
			cleanUp();
			throw new IWException("Error while converting record to in memory format", e);
		}
	}

	private void cleanUp() throws IOException, InterruptedException {
		if (errorMos != null) {
			errorMos.close();
			errorMos = null;
		}
	}

	/**
	 * Uses the same step order as the delimited mapper, because audit columns need the row id and
	 * the key needs the finished bytes. Failures are rethrown with the cause; the message carries
	 * the parsed row and the raw JSON.
	 */
	private Tuple2<Integer, ConsumerRecord<String, byte[]>> getRecord(FormatUtils format, SettableStructObjectInspector inspector, BinarySortableSerDe binarySerde, Map<String, StructField> fieldMap, JSONArray regexDerivedColumns,
			ConsumerRecord<String, String> record, Object parsedRecord) {
		// Steps run in a fixed order: regex columns, row id, audit columns, bytes, secondary
		// partition, then key.
		try {
			ProcessRecordUtil.fillRegexColumns(parsedRecord, regexDerivedColumns, inspector, fieldMap);
			String rowId = ProcessRecordUtil.getRowId(parsedRecord, this.scu.getNaturalKeyList(), this.scu.getSecendoryPartition(), inspector, fieldMap);
			ProcessRecordUtil.addAuditColumns(parsedRecord, rowId, this.scu.getEndDateString(), this.scu.getEndTimestampString(), this.scu.getStatusFlag(), isImpalaSupport, inspector, fieldMap);
			byte[] byteRow = ProcessRecordUtil.getBinary(parsedRecord, binarySerde, inspector);
			Integer secondary_partition = ProcessRecordUtil.getSecendoryPartition(rowId, this.scu.getSecendoryPartition());
			String key = ProcessRecordUtil.getTupleKey(byteRow, secondary_partition, inspector, fieldMap, this.scu.getPartitionKeyColumnList(), format, binarySerde, params.isEncodedPartition());
			// Keeps the source topic, partition and offset, and swaps the key for the computed
			// partition key and the value for the serialized row.
			ConsumerRecord<String, byte[]> processedRecord = new ConsumerRecord<String, byte[]>(record.topic(), record.partition(), record.offset(), key, byteRow);
			Integer tupleKey = getTupleKey(key);
			if (isOnePartition)
				tupleKey = 1;
			return new Tuple2<Integer, ConsumerRecord<String, byte[]>>(tupleKey, processedRecord);
		} catch (Exception e) {
			throw new RuntimeException("Error while processing record " + parsedRecord + " from json " + record.value(), e);
		}
	}

	/**
	 * Masks the sign bit off the hashCode of the key's MD5 hex, so equal keys give the same
	 * non-negative int.
	 */
	private int getTupleKey(String key) {
		return DigestUtils.md5Hex(key).hashCode() & Integer.MAX_VALUE;
	}
}
