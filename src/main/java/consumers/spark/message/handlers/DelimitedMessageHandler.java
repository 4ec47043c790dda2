/*
 * Turns batches of Kafka records holding delimited text into Hive struct objects and records a
 * reason for each record that fails. The constructor calls init, which reads the parser name,
 * encoding, delimiter, quote, escape character and size limit once from the job params and config.
 * getValueMap then either joins all record values into one byte stream read by a single flat-file
 * parser, or builds one parser per record. Both paths go through getInMemoryObject, which walks
 * parser rows in step with the record list, so row n is credited to record n. Good rows go into
 * the result map and failures into the caller's errMap, both keyed by the ConsumerRecord.
 */
package consumers.spark.message.handlers;

import com.mongodb.DBObject;

import consumers.spark.job.util.StreamJobParams;
import consumers.spark.job.util.StreamUtils;
import consumers.spark.message.utils.ProcessRecordUtil;
import consumers.spark.message.utils.SchemaUtils;

import infoworks.tools.filecrawler.generic.csv.inputformat.dateparsers.DateParser;
import infoworks.tools.filecrawler.generic.parser.csv.AbstractFlatFileParser;
import infoworks.tools.filecrawler.generic.parser.csv.CSVUtils;
import infoworks.tools.filecrawler.generic.parser.csv.FlatFileParserFactory;
import infoworks.tools.format.FormatUtils;
import infoworks.tools.format.Hdp3WritableUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.kafka.clients.consumer.ConsumerRecord;

public class DelimitedMessageHandler implements Serializable {
	
	protected SchemaUtils scu;
	protected StreamJobParams params;
	protected String csvParser;
	protected String rowEncoding;
	protected String delimiter;
	protected Character quote;
	protected Character escapeChar;
	protected int max_record_size;
	protected boolean isHDP3Support;
	
	public DelimitedMessageHandler(SchemaUtils scu,StreamJobParams params) throws Exception{
		this.scu = scu;
		this.params = params;
		init();
	}
	
	/**
	 * The constructor calls this, so every field set here is ready before any getValueMap call
	 * hands them to FlatFileParserFactory.
	 */
	protected void init() throws Exception{
		DBObject config = this.params.getConfObject();
		this.csvParser = this.params.getDelimitedRecordParser();
		this.rowEncoding = StreamUtils.getEncoding(config);
		this.delimiter = StreamUtils.getDelimiter(config);
		this.quote = StreamUtils.getQuoteCharacter(config);
		this.escapeChar = StreamUtils.getEscapeCharacter(config);
		this.max_record_size = this.params.getMaxInputRecordSize();
		// Kept only to pass on to CSVUtils.toHive for each column value.
		this.isHDP3Support = Hdp3WritableUtils.isHdp3();
	}
	
	/**
	 * The returned map holds only records whose columns all converted; each record that fails gets
	 * an entry in errMap instead.
	 */
	public  Map<ConsumerRecord<String, String>,Object> getValueMap(List<ConsumerRecord<String, String>> inputRecords, FormatUtils format, 
			Map<String, StructField> fieldMap, SettableStructObjectInspector inspector,List<String> csvColNames,
			DateParser dateParser,Map<String,String>typeMap,Set<String>charColNameList,
			String nullString,Set<String>impalaDateColNameList,
			Map<String,TypeInfo>typeInfoMap,Map<ConsumerRecord<String, String>, String> errMap,boolean ignoreExtraColumns,boolean groupMessages){
		
		Map<ConsumerRecord<String, String>,Object> parsedrecords = new HashMap<ConsumerRecord<String, String>, Object>();
		byte[] bytes = null;
		InputStream io = null;
		AbstractFlatFileParser parser = null;
		
		// Grouped mode reads the whole batch through one parser, so an exception from that parser
		// marks every record in the batch as failed.
		if (groupMessages){
			ByteArrayOutputStream baos = ProcessRecordUtil.getArrayOutPutStream(inputRecords, rowEncoding);
			bytes = baos.toByteArray();
			io = new ByteArrayInputStream(bytes);
			parser = FlatFileParserFactory.getParser(csvParser, io, rowEncoding, delimiter, quote, escapeChar, max_record_size, new Configuration());
			getInMemoryObject(inputRecords, fieldMap, inspector, csvColNames, dateParser, typeMap, charColNameList, nullString,
					impalaDateColNameList, typeInfoMap, errMap, ignoreExtraColumns, parsedrecords, parser);

		} else{
			// Per-record mode keeps parser exceptions apart: a failure marks only the record being
			// parsed.
			for (ConsumerRecord<String, String> record : inputRecords) {
				String inputRecord ;
				// A null or empty value is replaced by placeholder text so that a parser is still
				// built and the row it yields stays tied to this record.
				if (StringUtils.isNotEmpty(record.value())) {
					inputRecord = record.value();
				} else {
					inputRecord = "Empty input record";
				}
				// Encodes with rowEncoding, the same encoding handed to the parser, so the bytes
				// decode back to the same text.
				bytes = inputRecord.getBytes(Charset.forName(rowEncoding));
				io = new ByteArrayInputStream(bytes);
				parser = FlatFileParserFactory.getParser(csvParser, io, rowEncoding, delimiter, quote, escapeChar, max_record_size, new Configuration());
				// Wrapping the record in a one-element list makes parser row 0 map back to it in
				// getInMemoryObject.
				List<ConsumerRecord<String, String>> singleRecordList = new ArrayList<ConsumerRecord<String, String>>();
				singleRecordList.add(record);
				getInMemoryObject(singleRecordList, fieldMap, inspector, csvColNames, dateParser, typeMap, charColNameList, nullString,
						impalaDateColNameList, typeInfoMap, errMap, ignoreExtraColumns, parsedrecords, parser);
			}
		}
		return parsedrecords;
	}

	private void getInMemoryObject(List<ConsumerRecord<String, String>> inputRecords,
			 Map<String, StructField> fieldMap,SettableStructObjectInspector inspector,List<String> csvColNames,
			 										DateParser dateParser,Map<String,String>typeMap,Set<String>charColNameList,
																String nullString,Set<String>impalaDateColNameList,
																			Map<String,TypeInfo>typeInfoMap,Map<ConsumerRecord<String, String>, String> errMap,
																						boolean ignoreExtraColumns,Map<ConsumerRecord<String, String>,Object> parsedrecords,AbstractFlatFileParser parser) {
		// Indexes inputRecords and goes up by one per parser row. If the parser yields more rows
		// than there are records, inputRecords.get(row) throws and the outer catch fails the whole
		// batch.
		int row = 0;
		try{
			while (parser.hasNext()) {
				Object value = inspector.create();
				// Every field starts as null, so the columns a short row leaves out stay null in
				// the struct.
				initializeColumnValues(value,inspector);
				Iterator<String> cols = parser.next();
				// i is the column position in the row. Once a row has more values than
				// csvColNames, csvColNames.get(i) throws IndexOutOfBoundsException: with 3
				// columns, the value "d" in "a,b,c,d" arrives at i = 3.
				int i = 0;
				boolean error = false;
				while (cols.hasNext()) {
					String colValue = cols.next();
					try {
						inspector.setStructFieldData(value, fieldMap.get(csvColNames.get(i)), toHive(colValue,csvColNames.get(i),
								typeMap,charColNameList,nullString,impalaDateColNameList,dateParser,typeInfoMap));
						
					} catch (ParseException e) {
						// The loop goes on over the remaining columns after an error, and each
						// later error overwrites the message, so errMap keeps the last one for the
						// record.
						error =true;
						errMap.put(inputRecords.get(row),
								"Error parsing for value : "+colValue+" for column : "+
										csvColNames.get(i)+" StackTrace : "+e.getMessage());
					}catch (NumberFormatException e) {
						error =true;
						errMap.put(inputRecords.get(row),
								"Caught NumberFormatException for value : "+colValue+" for column : "+
										csvColNames.get(i)+" StackTrace : "+e.getMessage());
					}catch (IndexOutOfBoundsException e) {
						// With ignoreExtraColumns the values beyond the last column are left out
						// and the row is kept. Otherwise the row is dropped with an error message.
						if (!ignoreExtraColumns) {
							error =true;
							errMap.put(inputRecords.get(row),
									"Mismatch between number of columns in the specified schema and the record."
											+ "Record has more than the specified " + csvColNames.size() + " columns.");
						}
					}
					i++;
				}
				// A struct is stored only if no column failed, even though the columns that did
				// convert were already set on it.
				if(!error)
					parsedrecords.put(inputRecords.get(row), value);
				row ++;
			}
		}catch (Exception ee) {
			// Marks every record as failed and takes back any already put into parsedrecords.
			for (ConsumerRecord<String, String> record: inputRecords) {
				parsedrecords.remove(record);
				errMap.put(record,"Error while parser parsing the record in a batch mode entire micro batch parsing failed");
			}
		}
	}
	
	/**
	 * Sets every struct field reported by the inspector to null.
	 */
	private void initializeColumnValues(Object value,SettableStructObjectInspector inspector){
		List<? extends StructField> fields = inspector.getAllStructFieldRefs();
		for (StructField structField : fields) {
			inspector.setStructFieldData(value, structField, null);
		}
	}
	
	/**
	 * Hands the column's text to CSVUtils.toHive together with the type maps, null string, date
	 * parser and the HDP3 flag.
	 */
	private Object toHive(String col, String fieldName, Map<String, String> typeMap, Set<String> charColNameList,
			String nullString, Set<String> impalaDateColNameList, DateParser dateParser,Map<String, TypeInfo> typeInfoMap) throws ParseException {
		return CSVUtils.toHive(col, fieldName, typeMap, charColNameList, nullString, impalaDateColNameList, dateParser,typeInfoMap,isHDP3Support);
	}

}
