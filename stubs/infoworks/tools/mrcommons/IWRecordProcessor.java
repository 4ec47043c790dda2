package infoworks.tools.mrcommons;

import java.io.Serializable;

import org.apache.hadoop.conf.Configuration;
import org.json.simple.JSONObject;

/**
 * Stand-in for the platform library (not served by any registry): the base of a per-record
 * processor. The table document gives timestamp based CDC through
 * ingestion_configuration.ingest_timestamp_column and update_timestamp_column, and
 * change.target.timestamps asks for the target timestamps to be set.
 */
public abstract class IWRecordProcessor<R, OI> implements Serializable {

    protected boolean isTimeStampCDC;
    protected String ingestTimestamp;
    protected String updateTimestamp;
    protected boolean ingestTimestampColSpecified;
    protected boolean updateTimestampColSpecified;
    protected boolean bothTimeStampColsSpecified;
    protected boolean modifyTargetTs;

    public void initialize(OI recordOip, JSONObject table) {
        JSONObject conf = (JSONObject) table.get("ingestion_configuration");
        if (conf != null) {
            ingestTimestamp = (String) conf.get("ingest_timestamp_column");
            updateTimestamp = (String) conf.get("update_timestamp_column");
        }
        ingestTimestampColSpecified = ingestTimestamp != null && !ingestTimestamp.isEmpty();
        updateTimestampColSpecified = updateTimestamp != null && !updateTimestamp.isEmpty();
        bothTimeStampColsSpecified = ingestTimestampColSpecified && updateTimestampColSpecified;
        isTimeStampCDC = ingestTimestampColSpecified || updateTimestampColSpecified;
        modifyTargetTs = Boolean.TRUE.equals(table.get("change.target.timestamps"));
        initialize(recordOip);
    }

    protected abstract void initialize(OI recordOip);

    public abstract Object processRecord(R record, Configuration conf);
}
