package infoworks.tools.utils;

import infoworks.tools.config.IWConf;

/** Stand-in for the platform library (not served by any registry): links to a job's page. */
public class JobUtils {

    public static String getSourceJobUrl(String entityId, String jobId) {
        return IWConf.get("ui_url", "http://localhost:3000") + "/job/summary?entityId=" + entityId + "&jobId=" + jobId;
    }
}
