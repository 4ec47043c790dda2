/*
 * Checks KafkaTopicList against the local Kafka broker. Its topic info must report each
 * partition's earliest offset, and its main, run in a separate JVM, must print one line and exit.
 */
package consumers.kafka;

import com.mongodb.DBObject;

import infoworks.tools.ExceptionHandling.IWException;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

import static consumers.TestSupport.send;
import static consumers.TestSupport.services;
import static org.junit.jupiter.api.Assertions.*;

class KafkaTopicListTest {

    @Test
    void topicInfoGivesTheEarliestOffsetOfEachPartition() throws Exception {
        send("j12", 2, "a", "b", "c", "d", "e");
        Properties props = new Properties();
        props.put("bootstrap.servers", services().bootstrapServers());
        try (AdminClient admin = AdminClient.create(props)) {
            // send put messages a, c and e at offsets 0 to 2 of partition 0; deleting records
            // before offset 2 makes 2 that partition's earliest offset, while partition 1 stays at
            // 0.
            admin.deleteRecords(Map.of(new TopicPartition("j12", 0), RecordsToDelete.beforeOffset(2))).all().get();
        }

        DBObject info = KafkaTopicList.getTopicInfo("j12", services().bootstrapServers());

        // Partitions are keyed by their number as text.
        assertEquals(Map.of("0", 2L, "1", 0L), info.toMap());
        assertThrows(IWException.class, () -> KafkaTopicList.getTopicInfo("no_such_topic", services().bootstrapServers()));
    }

    @Test
    void mainPrintsTheRegexCheckAndExitsWithMinusOne() throws Exception {
        // A child JVM on the same class path keeps main's exit from ending the test run.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), KafkaTopicList.class.getName()).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        // An exit status of -1 is seen by the parent process as 255.
        assertEquals(255, process.waitFor());
        assertEquals("true", output.trim());
    }
}
