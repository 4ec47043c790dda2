package infoworks.tools.format;

import infoworks.tools.config.IWConstants;

/** Stand-in for the platform library (not served by any registry). */
public class Hdp3WritableUtils {

    public static boolean isHdp3() {
        return IWConstants.HDP3_SUPPORT_ENABLED;
    }
}
