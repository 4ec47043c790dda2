// Stand-in for the receiver-based Kafka consumer library `consumer.kafka`, which no registry
// serves: keeps the highest processed offset of each partition in ZooKeeper, under
// /consumers/<kafka.consumer.id>/offsets/<kafka.topic>/<partition> as text.
package consumer.kafka;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaPairDStream;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

import scala.Tuple2;

public class ProcessedOffsetManager {

    public static JavaPairDStream<Integer, Iterable<Long>> getPartitionOffset(
            JavaDStream<MessageAndMetadata<byte[]>> stream, Properties props) {
        return stream.mapToPair(m -> new Tuple2<>(Integer.parseInt(m.getPartition().getId()), m.getOffset()))
                .groupByKey();
    }

    public static void persists(JavaPairDStream<Integer, Iterable<Long>> partitionOffsets, Properties props) {
        partitionOffsets.foreachRDD(rdd -> {
            Map<Integer, Long> highest = new HashMap<>();
            for (Tuple2<Integer, Iterable<Long>> t : rdd.collect()) {
                for (Long offset : t._2()) {
                    Long current = highest.get(t._1());
                    if (current == null || offset > current) {
                        highest.put(t._1(), offset);
                    }
                }
            }
            if (highest.isEmpty()) {
                return;
            }
            ZooKeeper zk = connect(props);
            for (Map.Entry<Integer, Long> entry : highest.entrySet()) {
                write(zk, offsetPath(props, entry.getKey()), String.valueOf(entry.getValue()));
            }
            zk.close();
        });
    }

    static ZooKeeper connect(Properties props) throws Exception {
        StringBuilder connect = new StringBuilder();
        for (String host : props.getProperty("zookeeper.hosts").split(",")) {
            if (connect.length() > 0) {
                connect.append(",");
            }
            connect.append(host.trim()).append(":").append(props.getProperty("zookeeper.port"));
        }
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zk = new ZooKeeper(connect.toString(), 30000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        connected.await(30, TimeUnit.SECONDS);
        return zk;
    }

    static Long readOffset(ZooKeeper zk, Properties props, int partition) throws Exception {
        String path = offsetPath(props, partition);
        if (zk.exists(path, false) == null) {
            return null;
        }
        return Long.parseLong(new String(zk.getData(path, false, null)));
    }

    private static String offsetPath(Properties props, int partition) {
        return "/consumers/" + props.getProperty("kafka.consumer.id") + "/offsets/"
                + props.getProperty("kafka.topic") + "/" + partition;
    }

    private static void write(ZooKeeper zk, String path, String value) throws Exception {
        String[] parts = path.substring(1).split("/");
        String current = "";
        for (int i = 0; i < parts.length - 1; i++) {
            current = current + "/" + parts[i];
            if (zk.exists(current, false) == null) {
                zk.create(current, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
        }
        if (zk.exists(path, false) == null) {
            zk.create(path, value.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } else {
            zk.setData(path, value.getBytes(), -1);
        }
    }
}
