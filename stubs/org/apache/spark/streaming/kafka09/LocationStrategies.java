// Stand-in for MapR Streams' Spark integration (kafka09), which is not rebuilt here: hands on to
// the kafka010 integration so the code runs against a normal Kafka broker.
package org.apache.spark.streaming.kafka09;

import org.apache.spark.streaming.kafka010.LocationStrategy;

public class LocationStrategies {

    public static LocationStrategy PreferConsistent() {
        return org.apache.spark.streaming.kafka010.LocationStrategies.PreferConsistent();
    }
}
