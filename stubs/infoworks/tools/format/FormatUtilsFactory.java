package infoworks.tools.format;

import infoworks.tools.ExceptionHandling.IWException;

/** Stand-in for the platform library (not served by any registry): ORC is the one format. */
public class FormatUtilsFactory {

    public static FormatUtils getFormatUtil(String format, FormatConfig config) {
        if ("ORC".equalsIgnoreCase(format)) {
            return new FormatUtils(config);
        }
        throw new IWException("Storage format " + format + " is not supported");
    }
}
