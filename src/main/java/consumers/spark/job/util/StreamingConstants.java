/*
 * Shared key names for the streaming job, kept in an interface so that StreamUtils can import them
 * statically without qualification. Lowercase values name fields in table or source-file
 * configuration documents, such as the topic, natural keys, parser options and saved partition
 * offsets. Uppercase values name settings looked up through the table-level configuration,
 * including batch timing, back pressure, offset reset, and Kafka security and serialization.
 * Fields declared in an interface are implicitly public static final, so every one of these is a
 * compile-time constant.
 */
package consumers.spark.job.util;

public interface StreamingConstants {

    public static final String KAFKA_TOPIC_KEY = "topic_name";
    public static final String KAFKA_CONSUMER_FORCE_FROM_START_KEY = "consumer_force_from_start";
    /**
     * This holds the same string that getStreamDurationInSeconds reads as a literal, so both
     * spellings must change together.
     */
    public static final String SPARK_STREAM_DURATION_IN_SECONDS_KEY = "streaming_frequency_value_seconds";
    public static final String CONSUMER_FETCH_SIZE_BYTES_KEY = "consumer_fetch_size_bytes";
    /**
     * The field under this key is read as a list of column names, which getNaturalKeys returns
     * sorted.
     */
    public static final String NATURAL_KEYS = "natural_key";

    /**
     * This has the same value as NUMBER_OF_SECONDARY_PARTITION, so the two names read the same
     * document field.
     */
    public static final String SECONDARY_PARTITION_KEY = "number_of_secondary_partitions";

    public static final String PARTITION_KEYS = "primary_partition_keys";
    public static final String NUMBER_OF_SECONDARY_PARTITION = "number_of_secondary_partitions";

    public static final String INPUT_RECORD_TYPE = "streaming_record_type";

    public static final String DELIMITED_STREAMING_RECORD_TYPE = "delimited";
    public static final String RECORDS_PROCESSED = "RECORDS_PROCESSED";

    public static final String DUMMY_JOB_ID = "outputId";

    public static final String ERROR = "error";

    public static final String USE_RECEIVER_BASED_APPROACH_KEY = "USE_RECEIVER_BASED_APPROACH";

    public static final String BOOTSTRAP_SERVERS_WITH_PORT_KEY ="BOOTSTRAP_SERVERS_WITH_PORT";

    public static final String RESET_OFFSET_ON_STREAMING_START_KEY ="RESET_OFFSET_ON_STREAMING_START";

    public static final String RESET_STREAMING_OFFSET_TO_KEY ="RESET_STREAMING_OFFSET_TO";

    public static final String KAFKA_AUTO_COMMIT_KEY ="KAFKA_AUTO_COMMIT";

    public static final String NUMBER_OF_RDD_PARTITIONS_KEY ="NUMBER_OF_RDD_PARTITIONS";

    public static final String GROUP_KAFKA_MESSAGES_KEY ="GROUP_KAFKA_MESSAGES";

    public static final String READ_MESSAGES_FROM_KEY ="READ_MESSAGES_FROM";

    public static final String IS_SPARK_BACK_PRESSURE_ENABLED = "IS_SPARK_BACK_PRESSURE_ENABLED";

    public static final String STREAMING_BACK_PRESSURE_INITIAL_RATE = "STREAMING_BACK_PRESSURE_INITIAL_RATE";

    public static final String STREAMING_BLOCK_INTERVAL_IN_MS = "STREAMING_BLOCK_INTERVAL_IN_MS";

    public static final String STREAMING_RECEIVER_MAX_RATE = "STREAMING_RECEIVER_MAX_RATE";

    public static final String STREAMING_KAFKA_MAX_RATE_PER_PARTITION = "STREAMING_KAFKA_MAX_RATE_PER_PARTITION";

    public static final String ADDITIONAL_STREAMING_CONFS = "ADDITIONAL_STREAMING_CONFS";

    public static final String PARSER_NAME = "parser";

    /**
     * Delimiter, encoding, quote and escape fields sit inside the SOURCE_FILE_PROPERTIES
     * sub-document, not at the top level of the table configuration.
     */
    public static final String DELIMITER = "column_separator";

    public static final String ROW_ENCODING = "encoding";

    public static final String QUOTE_CHAR = "column_enclosed_by";

    public static final String ESCAPE_CHAR = "escape_character";

    public static final String MAX_RECORD_SIZE = "max_record_size";

    public static final String PARTITION_KEY = "partition_key";

    public static final String PARTITION_KEY_COLUMN = "partition_key_column";

    public static final String PARTITION_KEY_DERIVE_COLUMN = "partition_key_derive_column";

    public static final String PARTITION_KEY_DERIVE_FUNCTION = "partition_key_derive_function";

    public static final String PARTITION_KEY_REGEX = "partition_key_regex";

    public static final String PARTITION_KEY_REGEX_EXTRACT_FORMAT = "partition_key_regex_extract_format";

    public static final String SPARK_BACKPRESSURE_ENABLED = "SPARK_BACKPRESSURE_ENABLED";

    public static final String SOURCE_FILE_PROPERTIES = "source_file_properties";

    public static final String KAFKA_PARTITION = "kafka_partition";

    public static final String KAFKA_PARTITION_MIN_OFFSET = "kafka_partition_min_offset";

    /**
     * Each entry under this field maps either "topic@partition" or a bare partition number to a
     * Long offset.
     */
    public static final String KAFKA_TOPIC_OFFSET_INFO = "kafka_partition_offset_info";

    public static final String IS_STREAM_ERROR_RECORD_KEY = "IS_IW_INPUT_STREAM_ERROR_RECORD";

    public static final String STREAM_ERROR_RECORD = "ERROR_RECORD_FOUND_IN_STREAM";
    public static final String ERROR_RECORD_OFFSET_KEY = "ERROR_RECORD_OFFSET";

    //Kafka ssl related
    public static final String SECURITY_PROTOCOL = "SECURITY_PROTOCOL";
    public static final String SSL_TRUST_STORE_LOCATION = "SSL_TRUST_STORE_LOCATION";
    /**
     * These name configuration settings, not Kafka properties; StreamUtils writes their values
     * under Kafka names such as ssl.truststore.password.
     */
    public static final String SSL_TRUST_STORE_PASSWORD = "SSL_TRUST_STORE_PASSWORD";
    public static final String SSL_KEY_STORE_LOCATION = "SSL_KEY_STORE_LOCATION";
    public static final String SSL_KEY_STORE_PASSWORD = "SSL_KEY_STORE_PASSWORD";
    public static final String ADDITIONAL_KAFKA_PARAMS = "ADDITIONAL_KAFKA_PARAMS";
    public static final String KAFKA_GROUP_ID = "KAFKA_GROUP_ID";
    public static final String KAFKA_KEY_SERIALIZER = "KAFKA_KEY_SERIALIZER";
    public static final String KAFKA_KEY_DESERIALIZER = "KAFKA_KEY_DESERIALIZER";
    public static final String KAFKA_VALUE_SERIALIZER = "KAFKA_VALUE_SERIALIZER";
    public static final String KAFKA_VALUE_DESERIALIZER = "KAFKA_VALUE_DESERIALIZER";
    //kafka jaas
    public static final String SASL_MECHANISM = "SASL_MECHANISM";
    public static final String JAAS_CONF = "JAAS_CONF";

}
