/*
 * Sets up a Hadoop MultipleOutputs writer without running a MapReduce task. initializeMOS
 * configures a Job with an output format picked through the schema helper, one named output
 * ("hive" for data, "errrecords" for error rows) and the output directory. It then builds a
 * hand-made task context that lends the configuration, counters and status of a real
 * TaskAttemptContextImpl and supplies a FileOutputCommitter. The returned writer is not tied to
 * any instance; writeRecord and closeMos act only on the protected hiveMos field, which must hold
 * a writer before writeRecord is called.
 */
package consumers.spark.message.utils;

import infoworks.tools.format.FormatConfig;
import infoworks.tools.format.FormatUtils;
import infoworks.tools.format.FormatUtilsFactory;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.security.Credentials;

public class MosWriteUtils implements Serializable {

    /**
     * Writer used by writeRecord and closeMos; while it is null, closeMos does nothing.
     */
    protected MultipleOutputs<NullWritable, Writable> hiveMos;

    public MultipleOutputs<NullWritable, Writable> getHiveMos() {
        return hiveMos;
    }

    /**
     * Builds a fresh writer on every call; the caller owns it and must close it to flush its
     * record writers. Errors from format lookup, schema parsing or committer setup propagate to
     * the caller.
     */
    public static MultipleOutputs<NullWritable, Writable> initializeMOS(SchemaUtils scu, String outpath, boolean isErrorMos)
            throws Exception {

        Configuration hadoopConfig = new Configuration();
        Job job = Job.getInstance(hadoopConfig);
        FormatUtils format = null;
        // Impala support selects the IMPALA_SUPPORT format configuration; otherwise DEFAULT is
        // used with the same output format name.
        if(scu.isImpalaSupport()){
            format = FormatUtilsFactory.getFormatUtil(scu.getOutputFormat(), FormatConfig.IMPALA_SUPPORT);
        }else{
            format = FormatUtilsFactory.getFormatUtil(scu.getOutputFormat(), FormatConfig.DEFAULT);
        }
        String outPutName;
        TypeInfo typeInfo;
        // Error outputs use the fixed error row type, so their layout does not depend on the table
        // schema; data outputs parse the Hive type string from the schema helper.
        if (isErrorMos) {
            typeInfo = FormatUtils.getErrorTypeInfo();
            outPutName = "errrecords";
        } else {
            typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(scu.getHiveSchemaString());
            outPutName = "hive";
        }
        format.getReducerOPOI(typeInfo);
        FormatUtils.createBinarySerde(typeInfo);

        // The name registered here must match the name later passed to write; keys are
        // NullWritable and values are Writable.
        MultipleOutputs.addNamedOutput(job,outPutName, format.getOuputFormatClass(), NullWritable.class, Writable.class);

        // The output path must be set before the task context and committer are built, because the
        // committer reads it back from the configuration.
        FileOutputFormat.setOutputPath(job,new Path(outpath));

        // Job.getInstance copied hadoopConfig, so these settings go into the job's own
        // configuration, which the task context below shares; the same schema string is stored
        // under both schema keys.
        job.getConfiguration().set("infoworks.serial.format", format.getFormatName());
        job.getConfiguration().set("hive.schema.string", typeInfo.toString());
        job.getConfiguration().set("hive.output.schema.string", typeInfo.toString());
        job.setOutputFormatClass(format.getOuputFormatClass());

        // A fixed synthetic reduce attempt id (job 1, task 0, attempt 0); every call builds the
        // same id, and FileOutputCommitter derives its task work directory under the output path
        // from it.
        TaskAttemptID jobAttemptId = new TaskAttemptID("new job" , 1 ,TaskType.REDUCE, 0, 0);

        final TaskAttemptContext jobTaskContext =  new TaskAttemptContextImpl(job.getConfiguration(), jobAttemptId);

        FileOutputCommitter outputCommitter = new FileOutputCommitter(
                FileOutputFormat.getOutputPath(jobTaskContext), jobTaskContext);


        // MultipleOutputs needs a TaskInputOutputContext. This one discards direct writes because
        // records go through named outputs, and forwards identity, configuration, counters and
        // status to jobTaskContext. For job-definition and input queries it returns fixed empty
        // values: null, 0, false or empty arrays.
        TaskInputOutputContext dummyContext = new TaskInputOutputContext<NullWritable, Writable, NullWritable, Writable>() {
            @Override
            public void write(NullWritable key, Writable value) throws IOException {
            }

            // Implement methods not needed for committing output,
            // but needed by TaskAttemptContext.
            @Override
            public void progress() {
            }

            @Override
            public Counter getCounter(Enum<?> counterName) {
                return jobTaskContext.getCounter(counterName);
            }

            @Override
            public Counter getCounter(String groupName, String counterName) {
                return jobTaskContext.getCounter(
                        groupName, counterName);
            }

            @Override
            public void setStatus(String msg) {
                jobTaskContext.setStatus(msg);
            }

            @Override
            public float getProgress() {
                return jobTaskContext.getProgress();
            }

            @Override
            public String getStatus() {
                return jobTaskContext.getStatus();
            }

            @Override
            public TaskAttemptID getTaskAttemptID() {
                return jobTaskContext.getTaskAttemptID();
            }

            @Override
            public Configuration getConfiguration() {
                // Returning the job configuration lets the output format see the format name,
                // schema strings and output path set above.
                return jobTaskContext.getConfiguration();
            }

            @Override
            public Credentials getCredentials() {
                return jobTaskContext.getCredentials();
            }

            @Override
            public JobID getJobID() {
                return jobTaskContext.getJobID();
            }

            @Override
            public int getNumReduceTasks() {
                return 0;
            }

            @Override
            public Path getWorkingDirectory() throws IOException {
                return null;
            }

            @Override
            public Class<?> getOutputKeyClass() {
                return null;
            }

            @Override
            public Class<?> getOutputValueClass() {
                return null;
            }

            @Override
            public Class<?> getMapOutputKeyClass() {
                return null;
            }

            @Override
            public Class<?> getMapOutputValueClass() {
                return null;
            }

            @Override
            public String getJobName() {
                return null;
            }

            @Override
            public Class<? extends InputFormat<?, ?>> getInputFormatClass() throws ClassNotFoundException {
                return null;
            }

            @Override
            public Class<? extends Mapper<?, ?, ?, ?>> getMapperClass() throws ClassNotFoundException {
                return null;
            }

            @Override
            public Class<? extends Reducer<?, ?, ?, ?>> getCombinerClass() throws ClassNotFoundException {
                return null;
            }

            @Override
            public Class<? extends Reducer<?, ?, ?, ?>> getReducerClass() throws ClassNotFoundException {
                return null;
            }

            @Override
            public Class<? extends OutputFormat<?, ?>> getOutputFormatClass() throws ClassNotFoundException {
                return null;
            }

            @Override
            public Class<? extends Partitioner<?, ?>> getPartitionerClass() throws ClassNotFoundException {
                return null;
            }

            @Override
            public RawComparator<?> getSortComparator() {
                return null;
            }

            @Override
            public String getJar() {
                return null;
            }

            @Override
            public RawComparator<?> getCombinerKeyGroupingComparator() {
                return null;
            }

            @Override
            public RawComparator<?> getGroupingComparator() {
                return null;
            }

            @Override
            public boolean getJobSetupCleanupNeeded() {
                return false;
            }

            @Override
            public boolean getTaskCleanupNeeded() {
                return false;
            }

            @Override
            public boolean getProfileEnabled() {
                return false;
            }

            @Override
            public String getProfileParams() {
                return null;
            }

            @Override
            public Configuration.IntegerRanges getProfileTaskRange(boolean isMap) {
                return null;
            }

            @Override
            public String getUser() {
                return null;
            }

            @Override
            public boolean getSymlink() {
                return false;
            }

            @Override
            public Path[] getArchiveClassPaths() {
                return new Path[0];
            }

            @Override
            public URI[] getCacheArchives() throws IOException {
                return new URI[0];
            }

            @Override
            public URI[] getCacheFiles() throws IOException {
                return new URI[0];
            }

            @Override
            public Path[] getLocalCacheArchives() throws IOException {
                return new Path[0];
            }

            @Override
            public Path[] getLocalCacheFiles() throws IOException {
                return new Path[0];
            }

            @Override
            public Path[] getFileClassPaths() {
                return new Path[0];
            }

            @Override
            public String[] getArchiveTimestamps() {
                return new String[0];
            }

            @Override
            public String[] getFileTimestamps() {
                return new String[0];
            }

            @Override
            public int getMaxMapAttempts() {
                return 0;
            }

            @Override
            public int getMaxReduceAttempts() {
                return 0;
            }

            // Input-side methods report no records, since this context is only used for output.
            @Override
            public NullWritable getCurrentKey() throws IOException, InterruptedException {
                return null;
            }

            @Override
            public Writable getCurrentValue() throws IOException, InterruptedException {
                return null;
            }

            @Override
            public boolean nextKeyValue() throws IOException, InterruptedException {
                return false;
            }

            // File-based output formats ask the context for its committer to find their work
            // directory, so returning the FileOutputCommitter places written files under the
            // output path's temporary attempt directory.
            @Override
            public OutputCommitter getOutputCommitter() {
                return outputCommitter;
            }
        };


        // Each MultipleOutputs created this way keeps its own record writers, keyed by base output
        // path, until it is closed.
        return new MultipleOutputs<NullWritable, Writable>(dummyContext);

    }

    /**
     * The value always goes to the named output "hive", and outputName does not change that. path
     * is the base output path relative to the output directory; for example "p1/part" writes files
     * named from p1/part plus the task suffix.
     */
    public void writeRecord(String outputName, Writable value,String path) throws Exception {

        hiveMos.write("hive", NullWritable.get(), value,path);
    }

    /**
     * Closing flushes and closes every record writer that hiveMos opened; the step is skipped
     * while hiveMos is null.
     */
    public void closeMos() throws Exception {
        if (hiveMos != null) {
            hiveMos.close();
        }
    }


}
