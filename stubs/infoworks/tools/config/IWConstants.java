package infoworks.tools.config;

/**
 * Stand-in for the platform library (not served by any registry): platform defaults for this
 * machine, which has no HDP3 and no Impala.
 */
public class IWConstants {

    public static final boolean HDP3_SUPPORT_ENABLED = false;

    public static final boolean PARSE_TIME_AS_LOCALTIME_DEFAULT = false;

    public static final boolean CSV_PARSE_MICRO_SECONDS_DEFAULT = false;

    /** The one delimited parser the stand-in provides (univocity-parsers). */
    public static final String CSV_PARSER_LIB_DEFAULT = "UNIVOCITY";

    public static final boolean CLOUDERA_IMPALA_SUPPORT = false;
}
