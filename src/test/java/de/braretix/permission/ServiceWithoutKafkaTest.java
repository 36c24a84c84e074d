/*
 * Starts the whole service on a random port with no reachable broker and checks two effects.
 * Requests that need the consumed topics are refused, and the heartbeat names the consumer that is
 * not ready. The performance logger writes the duration of ConsumerOffsetService.isConsumed calls,
 * at WARN for long calls and at INFO for shorter ones. get and post come from HttpTestSupport.
 */
package de.braretix.permission;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assumptions.assumeThat;

import de.braretix.permission.business.offsets.ConsumerOffsetService;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The service started with no broker named, so its topics are never read, and with performance
 * logging on.
 */
@SpringBootTest(
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"kafka.boostrapServers=", "performance.logging.enabled=true"})
@ExtendWith(OutputCaptureExtension.class)
class ServiceWithoutKafkaTest extends HttpTestSupport {

    @Autowired
    private ConsumerOffsetService _consumerOffsetService;

    @Test
    void visibilityAnswers503UntilTheTopicsAreRead() throws Exception {
        // Both the single-id GET and the batch POST answer 503, because the item topic has never
        // been read.
        assertThat(get("/visibility/TASK,1").statusCode()).isEqualTo(503);
        assertThat(post("/visibility", "[\"TASK,1\"]").statusCode()).isEqualTo(503);
        final var heartbeat = get("/heartbeat");
        // The heartbeat fails with 500, and its body names consumer 0 of the item topic as not yet
        // initialized.
        assertThat(heartbeat.statusCode()).isEqualTo(500);
        assertThat(heartbeat.body()).contains("\"KafkaConsumer-just.permission.item-0\":\"not completely initialized yet\"");
    }

    @Test
    void slowCallsAreLoggedAtInfoAndSlowerOnesAtWarn(final CapturedOutput output) {
        // Nothing is ever consumed here, so the call with 150 is expected to run long enough to be
        // logged at WARN.
        _consumerOffsetService.isConsumed(Map.of("slow-0", 1L), 150);
        assertThat(output).containsPattern("WARN .*PerformanceLogger .*isConsumed.* took \\d+ ms");

        final long start = System.nanoTime();
        _consumerOffsetService.isConsumed(Map.of("slow-0", 1L), 60);
        // The assumption skips the rest of the test when the call took 90 ms or more, because the
        // INFO pattern only accepts two-digit durations from 50 to 99 ms. For example, a call that
        // took 65 ms logs "took 65 ms" at INFO.
        assumeThat(System.nanoTime() - start).isLessThan(90_000_000L);
        assertThat(output).containsPattern("INFO .*PerformanceLogger .*isConsumed.* took [5-9]\\d ms");
    }
}
