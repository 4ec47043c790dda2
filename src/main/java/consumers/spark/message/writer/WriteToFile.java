/*
 * Writes one Spark partition of keyed Kafka records as Hive-format output and reports what it
 * wrote. call first runs setUp to build the format, type info, inspector, serde and record
 * processor from the schema. It then turns each record value into a struct, passes it through the
 * processor, and writes it through a MultipleOutputs under a path built from a fresh hex id and
 * the record key. It tracks the highest offset per topic@partition. After the writer is closed, it
 * adds those offsets and the record count to the accumulator, optionally moving the files to the
 * target first.
 */
package consumers.spark.message.writer;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import consumers.spark.job.accumulator.OutPutAccumulator;
import consumers.spark.job.util.StreamJobParams;
import consumers.spark.message.utils.MosWriteUtils;
import consumers.spark.message.utils.ProcessRecordUtil;
import consumers.spark.message.utils.SchemaUtils;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.format.FormatUtils;
import infoworks.tools.hadoop.hdfs.HDFSUtils;
import infoworks.tools.hadoop.mapreduce.IWJob;
import infoworks.tools.mrcommons.IWRecordProcessor;
import infoworks.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.api.java.function.VoidFunction;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import scala.Tuple2;

public class WriteToFile implements VoidFunction<Iterator<Tuple2<Integer,ConsumerRecord<String,byte[]>>>>{
	protected String outpath;
	protected SchemaUtils scu;
	protected MultipleOutputs<NullWritable, Writable> hiveMos;
	protected OutPutAccumulator opa;
	protected String uuid;
	protected FormatUtils format;
	protected TypeInfo typeInfo;
	protected SettableStructObjectInspector inspector;
	protected BinarySortableSerDe binarySerde;
	protected JSONObject tableJs;
	protected IWRecordProcessor<Object, SettableStructObjectInspector> recordProcessor;
	protected StreamJobParams params;
	protected Configuration conf;
	
	public WriteToFile(SchemaUtils scu, String outpath, OutPutAccumulator opa,StreamJobParams params) {
		this.outpath = outpath;
		this.scu = scu;
		this.opa = opa;
		this.params = params;
	}
	
	/**
	 * Must run before any record is converted, because getStruct, processRecord and
	 * getWritableFromStruct all read the fields set here; call runs it once per partition.
	 */
	protected void   setUp(){
		try {
			this.format = ProcessRecordUtil.getFormatUtils(scu.getOutputFormat(),scu.isImpalaSupport());
			this.typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(scu.getHiveSchemaString());
	        this.inspector = format.getReducerOPOI(typeInfo);
	        this.binarySerde = FormatUtils.createBinarySerde(typeInfo);
	        this.tableJs =  (JSONObject)(new JSONParser()).parse(scu.getTableObject().toString());
	       
	        this.recordProcessor = ProcessRecordUtil.getRecordProcessor();
	        this.recordProcessor.initialize(inspector, tableJs);
	        conf = new Configuration();
	        // This configuration is passed to processRecord for every record.
	        conf.setBoolean("hdp3.support", params.isHDP3Support());
		} catch (Exception e) {
			throw new IWException("Error while setting up file writer",e);
		}
		
	}
	@Override
	public void call(Iterator<Tuple2<Integer,ConsumerRecord<String,byte[]>>> records) {
		Map<String,Object> mp = new HashMap<String, Object>();
		try{
			setUp();
			
			long recordsProcessed = 0;
			// The hiveMos null check below makes the first record open a writer even if its key
			// equals this starting value.
			Integer prevkey = Integer.MIN_VALUE;
				DBObject  partitionInfo = new BasicDBObject();
				// One id serves the whole partition: it names the output directory and file prefix
				// and forms the accumulator key, and moveFiles parses it back into an ObjectId.
				ObjectId newJobid = new ObjectId();
				uuid = newJobid.toHexString();
				while(records.hasNext()){
					Tuple2<Integer,ConsumerRecord<String,byte[]>> outRecord = records.next();
					Integer currentKey = outRecord._1;
					// a new output writer is opened whenever the key changes
					if(!currentKey.equals(prevkey) || hiveMos == null){
						if(hiveMos != null){
							hiveMos.close();
							hiveMos = null;
						}
						hiveMos = MosWriteUtils.initializeMOS(scu,outpath,false);
					}
					prevkey = currentKey;
					ConsumerRecord<String, byte[]> record = outRecord._2;
					String partion = record.topic()+"@"+record.partition();
					long offset = record.offset();
					// Uses the Kafka record key, not the Integer pair key; e.g. outpath "/out", id
					// "abc", key "k1" gives "/out/abc/k1/current/abc_part".
					String path = this.outpath+"/"+uuid+"/"+record.key()+"/current/"+uuid+"_part";
					byte[] row = record.value();
					Object struct = ProcessRecordUtil.getStruct(row,this.format,inspector,binarySerde);
					struct = this.recordProcessor.processRecord(struct,conf);
					Writable value = ProcessRecordUtil.getWritableFromStruct(struct,this.format,inspector);
					hiveMos.write("hive",NullWritable.get(), value,path);
					// keep the highest offset seen per topic partition
					if(partitionInfo.containsField(partion)){
						// Values stored here are boxed Longs, so the cast unboxes them.
						long prevOffset =  (long)partitionInfo.get(partion);
						if(offset > prevOffset){
							partitionInfo.put(partion, offset);
						}
					}else{
						partitionInfo.put(partion, offset);
					}
					recordsProcessed++;
				}
			if(hiveMos != null){
				hiveMos.close();
				hiveMos = null;
				// A partition with no records never opens a writer, so it adds nothing to the
				// accumulator.
				if(recordsProcessed > 0){
					partitionInfo.put("RECORDS_PROCESSED",recordsProcessed);
					partitionInfo.put("outputId", uuid);
					String mapKey = "outputId"+uuid;
					mp.put(mapKey, partitionInfo);
					// Files are moved before the accumulator entry is added, so a move failure
					// reaches the catch block instead; mp then already holds this partition's
					// offsets alongside the error flag.
					if(!params.isMoveFilesInListner()){
						moveFiles(uuid);
					}
					opa.add(mp);
					partitionInfo = new BasicDBObject();
				}
				System.out.println("Initialized mos for jobID " + uuid + " and wrote "+ recordsProcessed + " number of records");
				recordsProcessed = 0;
			}
		}catch (Exception e) {
			// mp may already hold the partition entry if the failure came from moveFiles.
			mp.put("error", true);
			opa.add(mp);
			e.printStackTrace();
			if(hiveMos != null){
				try {
					hiveMos.close();
				} catch (Exception closeError) {
					// A close failure is attached as suppressed so that the original cause is the
					// one rethrown.
					e.addSuppressed(closeError);
				}
				hiveMos = null;
			}
			throw new IWException("Error while writing records to file",e);
		}
	}
	/**
	 * The source is params.getOutPath() joined directly to the job id with no separator, not
	 * this.outpath. In append mode files go to the merge path instead of the target path.
	 */
	private void moveFiles(String dummyJobId) throws IOException{
		String srcPath = params.getOutPath()+dummyJobId+"/";
		String targetPath = params.getTargetPath();
		if(params.isAppendMode()){
			targetPath = params.getMergePath();
		}
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(srcPath);
		System.out.println("wrote record to path "+srcPath+" moving files to target "+targetPath);
		HDFSUtils.recusriveDirMerge(new Path(srcPath), new Path(targetPath), fs, new ObjectId(dummyJobId)+"_", dummyJobId,IWJob.JOB_TYPE.CRAWL.name());
	}
}
