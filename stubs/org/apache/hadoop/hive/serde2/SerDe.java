package org.apache.hadoop.hive.serde2;

/**
 * Minimal stand-in for the interface Hive 2.3 dropped: a serde is both a deserializer and a
 * serializer.
 */
public interface SerDe extends Deserializer, Serializer {
}
