/*
 * Parses one semi-structured message, XML or JSON, into Hive records. init picks a parser name
 * once: "XML" when the input record type is XML (case ignored), otherwise the configured JSON
 * parser. getParsedRecord asks JsonPaserFactory for a parser by that name on every call, parses
 * the message bytes, and passes the result to Utils.convertToHiveRecords along with the caller's
 * paths, schema, format utils and field map.
 */
package consumers.spark.message.handlers;

import consumers.spark.job.util.StreamJobParams;
import consumers.spark.message.utils.SchemaUtils;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.filecrawler.Utils;
import infoworks.tools.filecrawler.generic.parser.json.AbstractFileDataParser;
import infoworks.tools.filecrawler.generic.parser.json.JsonPaserFactory;
import infoworks.tools.filecrawler.generic.typedetection.PathElement;
import infoworks.tools.filecrawler.generic.typedetection.StructDatatype;
import infoworks.tools.format.FormatUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;

public class SemiStructuredMessageHandler implements Serializable {
	
	protected SchemaUtils scu;
	protected StreamJobParams params;
	protected String parser;
	
	public SemiStructuredMessageHandler(SchemaUtils scu,StreamJobParams params) throws Exception{
		this.scu = scu;
		this.params = params;
		init();
	}

	protected void init() throws Exception{
		if(this.params.getInputRecordType().equalsIgnoreCase("XML")){
			this.parser = "XML";
		}
		else
			this.parser = this.params.getJsonRecordParser();
	}
	
	/**
	 * Every failure is both stored in errorMap under the given offset and thrown as an
	 * IWException, so callers get the map entry and the exception together. The message says json
	 * even when the parser is XML.
	 */
	public List<Object> getParsedRecord(byte[] bytes,LinkedList<PathElement> rootPath,
			LinkedList<PathElement> path,
			StructDatatype resultSchema,
			FormatUtils formatUtils,Map<String, StructField> fieldMap,
			Map<String, String> errorMap,String offset){
		try {
			// A new parser is obtained for each message rather than kept between calls.
			AbstractFileDataParser parser = JsonPaserFactory.getParser(this.parser);
			InputStream io = new ByteArrayInputStream(bytes);
			Object jsonElement = parser.parse(io);
			return Utils.convertToHiveRecords(jsonElement, parser, rootPath, path, resultSchema, formatUtils, fieldMap);
		} catch (Exception e) {
			errorMap.put(offset,"Error while parsing json record because of "+ExceptionUtils.getStackTrace(e));
			throw new IWException("Error while parsing json record because of "+ExceptionUtils.getStackTrace(e),e);
		}
	}
}
