package de.braretix.permission;

import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.permission.kafka.ConfigConsumer;
import de.braretix.permission.kafka.ItemConsumer;
import de.braretix.permission.kafka.MultiRoleConsumer;
import de.braretix.permission.kafka.SingleRoleConsumer;
import de.braretix.permission.kafka.impl.KafkaProducerConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * Runs the service as its users do: started from PermissionApplication on a random port, with its
 * H2 database, reading a Kafka broker in the test JVM that creates no topics by itself, with no
 * security protocol set, as for a plain broker. Every test class that extends this shares the one
 * context and broker.
 */
@SpringBootTest(
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"kafka.boostrapServers=${spring.embedded.kafka.brokers}", "logging.level.org.apache.kafka=warn",
                "logging.level.kafka=warn", "logging.level.state.change.logger=warn"})
@EmbeddedKafka(brokerProperties = "auto.create.topics.enable=false")
public abstract class ServiceTestSupport extends HttpTestSupport {

    private static boolean _exampleDataLoaded = false;

    @Autowired
    @Qualifier(KafkaProducerConfiguration.KAFKA_STRING_PRODUCER)
    private KafkaProducer<String, String> _producer;

    /**
     * Sends the records, keys and values alternating (a null value is a tombstone), through the
     * service's own producer, and waits until the service has stored their offsets.
     */
    protected void produce(final String topic, final String... keysAndValues) throws Exception {
        final Map<String, Long> offsets = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            final RecordMetadata sent = _producer
                    .send(new ProducerRecord<>(topic, keysAndValues[i], keysAndValues[i + 1]))
                    .get();
            offsets.merge(sent.topic() + "-" + sent.partition(), sent.offset(), Math::max);
        }
        final String request = JSON.writeValueAsString(Map.of("offsets", offsets, "timeout", 30_000));
        assertThat(post("/consumerOffsets/waitFor", request).body()).isEqualTo("true");
    }

    /**
     * The README's example records, produced once for all test classes.
     */
    protected void loadExampleData() throws Exception {
        if (_exampleDataLoaded) {
            return;
        }
        produce(ConfigConsumer.TOPIC,
                "TASK", "{\"**/TASK/READ\": {\"anyOf\": [\"READ@PROJECT,*\"]}}",
                "PROJECT", "{\"**/PROJECT/READ\": [\"MANAGER@PROJECT,*\"]}");
        produce(ItemConsumer.TOPIC,
                "PROJECT,1", "{}",
                "TASK,1", "{\"parent\": \"PROJECT,1\", \"params\": [\"x\"]}",
                "TASK,2", "{\"parent\": \"PROJECT,1\"}",
                "TASK,3", "{\"parent\": \"PROJECT,1\"}",
                "TASK,3", null);
        produce(SingleRoleConsumer.TOPIC,
                "MANAGER@PROJECT,1;PROFILE,1", "t",
                "MANAGER@PROJECT,1;PROFILE,7", "t",
                "MANAGER@PROJECT,1;PROFILE,7", "f");
        produce(MultiRoleConsumer.TOPIC,
                "READ@TASK,2", "[\"PROFILE,2\", \"USER_GROUP,5\"]",
                "USER_GROUP,5", "[\"PROFILE,2\"]",
                "EDITOR", "[\"USER_GROUP,5\"]");
        _exampleDataLoaded = true;
    }
}
