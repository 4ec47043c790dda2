/*
 * Starts a Spark streaming ingestion job for one table and reports its start or failure. main
 * parses the arguments, registers shutdown handling, opens the metadata store, loads configuration
 * into system properties, builds the job parameters and global ingestion state, sends a started
 * notification, and then hands control to MessageConsumer.start. An exception along that path
 * marks the table's streaming status STOPPED, appends the stack trace to the job summary and sends
 * a stopped notification. Configuration comes from a conf.properties file, read locally or from
 * the YARN staging directory, merged with the iw_conf_default document from the metadata store.
 */
package consumers.spark;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import consumers.spark.job.progress.StreamJobProgressUtil;
import consumers.spark.job.util.JobArguments;
import consumers.spark.job.util.MetaDbUtil;
import consumers.spark.job.util.StreamJobParams;
import consumers.spark.job.util.StreamUtils;
import consumers.spark.message.readers.MessageConsumer;

import infoworks.tools.ExceptionHandling.IWException;
import infoworks.tools.config.IWConf;
import infoworks.tools.config.IngestionGlobalParams;
import infoworks.tools.notification.NotificationUtil;
import infoworks.tools.spark.StreamingJobStatus;
import infoworks.tools.utils.IWUtil;
import infoworks.tools.utils.IngestionFileSystemUtil;
import infoworks.tools.utils.JobUtils;

import io.infoworks.platform.common.core.EntityJobType;
import io.infoworks.platform.common.core.EntityType;
import io.infoworks.platform.notification.common.model.EventMessage;
import io.infoworks.platform.notification.common.model.JobStatus;
import io.infoworks.platform.notification.common.model.message.Summary;

import java.io.File;
import java.io.Serializable;
import java.net.URI;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkStreamDriver implements Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(SparkStreamDriver.class);

    public static void main(String[] args) {
        JobArguments ja = null;
        MetaDbUtil store = null;
        StreamJobParams params = null;
        try {
            ja = new JobArguments(args);

            //register shutdown handling
            StreamUtils.registerForShutDown(Thread.NORM_PRIORITY,ja);

            store = new MetaDbUtil(ja);

            // setSystemProperties reads the global configs through the store, so the store has to
            // be created first.
            setSystemProperties(ja, store);

            params = new StreamJobParams(ja);

            // The table document's source field must hold an ObjectId; its hex string and the job
            // id seed IngestionGlobalParams before setJobObject and setSourceObj are called.
            ObjectId sourceId = (ObjectId) params.getTableObject().get("source");

            IngestionGlobalParams.setParams(ja.getJobid().toHexString(),sourceId.toHexString());
            IngestionGlobalParams.setJobObject();
            IngestionGlobalParams.setSourceObj();

            sendStreamingNotification(ja, params,false);

            MessageConsumer consumer = new MessageConsumer();
            // The started notification goes out before start, so a failure thrown from start still
            // reaches the stopped notification below.
            consumer.start(params, store);

        } catch (Exception e) {
            e.printStackTrace();
            // store is assigned only after ja was built, so ja is non-null inside this check; if
            // the failure came earlier, only the notification is attempted.
            if(store!=null){
                StreamJobProgressUtil.setApplicationStatus(store,ja.getTableId(),StreamingJobStatus.STOPPED.name());
                StreamJobProgressUtil.addToJobSummary(store, ja.getJobid(),ExceptionUtils.getFullStackTrace(e),ja.getTableId());
            }
            // params may still be null here; sendStreamingNotification catches the resulting
            // exception and only logs it.
            sendStreamingNotification(ja, params,true);
            // Sets the interrupt flag on the current thread instead of rethrowing, so main returns
            // normally once the failure is recorded.
            Thread.currentThread().interrupt();
        }finally {
            LOG.info("Setting job status to stopped");
        }
    }

    /**
     * Publishes a table-level event whose text and status follow isStoppedNotification: stopped
     * gives FAILED, started gives SUCCESS. Every exception, a missing delegation token included,
     * is logged and swallowed, so a notification problem never ends the job.
     */
    private static void sendStreamingNotification(JobArguments ja, StreamJobParams params,boolean isStoppedNotification) {
        try {
            DBObject jobObject = params.getJobObject();
            String jobName = (String) jobObject.get("jobType");
            String entityId = params.getTableId().toHexString();

            String entityName = IWUtil.getEntityName(entityId, "tables");

            // The job document must carry a delegation_token; without it the IWException is caught
            // below and no event is sent.
            if(!jobObject.containsField("delegation_token")){
                throw new IWException("Cannot find deligation token in job object");
            }
            String delegationToken = (String) jobObject.get("delegation_token");

            String jobUrl = JobUtils.getSourceJobUrl(entityId, params.getJobid().toHexString());

            EventMessage message = new EventMessage();

            if(isStoppedNotification){
                message.setText("Streaming for table "+params.getHiveTableName()+" stopped");
            }else{
                message.setText("Streaming for table "+params.getHiveTableName()+" started");
            }

            Summary summaryObj = new Summary();
            summaryObj.setEntityId(entityId);

            summaryObj.setEntityName(entityName);
            summaryObj.setEntityType(EntityType.table);
            summaryObj.setJobName(jobName);

            if(isStoppedNotification) {
                summaryObj.setJobStatus(JobStatus.FAILED);
            }else{
                summaryObj.setJobStatus(JobStatus.SUCCESS);
            }

            summaryObj.setJobUrl(jobUrl);

            message.setSummary(summaryObj);
            // The token is written to a static field of NotificationUtil, shared by all callers,
            // immediately before the publish call.
            NotificationUtil.delegationToken = delegationToken;
            NotificationUtil.publishEvent(params.getJobid().toHexString(), entityId,
                    EntityType.table, EntityJobType.source_cdc, summaryObj.getJobStatus(), message);


        } catch (Exception e) {
            LOG.error("Failed to initialize NotificationSender...", e);
        }
    }

    /**
     * In cluster mode the static conf file and the stored global configs are combined through
     * IWConf; IW_HOME and USE_STATIC_CONF are set in every mode. Any failure is rethrown as
     * IWException, which main turns into a STOPPED status.
     */
    private static void setSystemProperties(JobArguments ja, MetaDbUtil store) {
        try {
            if (ja.isClusterMode()) {
                PropertiesConfiguration config = getIWConfStaticConf(ja);
                DBObject dbConf = getDBConf(store);
                IWConf.setConfigForKafkaIngestion(config, dbConf);
            }
            System.setProperty("IW_HOME", ja.getIWHome());
            System.setProperty("USE_STATIC_CONF", "true");
        } catch (Exception e) {
            e.printStackTrace();
            throw new IWException("Error while setting system properties", e);
        }
    }


    /**
     * Looks up the configs collection document named iw_conf_default and returns its configs
     * subdocument, or an empty BasicDBObject when the document or that field is missing.
     */
    private static DBObject getDBConf(MetaDbUtil store) {
        try {
            DBObject dbConf = new BasicDBObject();
            BasicDBObject query = new BasicDBObject();
            query.put("name", "iw_conf_default");
            DBObject dbObject = store.findOne("configs", query);
            if ((dbObject != null) && (dbObject.containsField("configs"))) {
                dbConf = (DBObject) dbObject.get("configs");
            }
            return dbConf;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IWException("Error while getting Global conf from mongo", e);
        }
    }

    private static PropertiesConfiguration getIWConfStaticConf(JobArguments ja) {
        try {
            String stageDirPath = System.getenv("SPARK_YARN_STAGING_DIR");
            if (StringUtils.isEmpty(stageDirPath)) {
                stageDirPath = ja.getIWHome() + "/conf/conf.properties";
                File propsFile = new File(stageDirPath);
                if (propsFile.exists()) {
                    PropertiesConfiguration config = new PropertiesConfiguration(propsFile);
                    return config;
                }
                throw new IWException("conf.properties does not exist in local path" + stageDirPath);
            }

            URI uri = new URI(stageDirPath);
            stageDirPath = uri.getPath() + "/conf.properties";
            FileSystem fs = IngestionFileSystemUtil.getFileSystem(stageDirPath);
            if (!fs.exists(new Path(stageDirPath))) {
                throw new IWException("Error reading conf.properties");
            }
            String localPath = "/tmp/conf.properties";
            fs.copyToLocalFile(new Path(stageDirPath), new Path(localPath));
            File propsFile = new File(localPath);
            if (!propsFile.exists()) {
                throw new IWException("conf.properties does not exist in local path" + localPath);
            }
            PropertiesConfiguration config = new PropertiesConfiguration(propsFile);
            return config;
        } catch (Exception e) {
            throw new IWException("Error while getting PropertiesConfiguration from conf.properties", e);
        }
    }


}
