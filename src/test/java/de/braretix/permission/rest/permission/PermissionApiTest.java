/*
 * Exercises the permission HTTP API end to end through the get, post and head helpers and the JSON
 * mapper inherited from ServiceTestSupport. Example data is reloaded before each test, so every
 * test starts from the same roles and items. Captured console output checks a log warning, and the
 * meter registry checks which requests are timed.
 */
package de.braretix.permission.rest.permission;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import de.braretix.permission.ServiceTestSupport;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Captures console output, so a test can check a log line through its CapturedOutput parameter.
 */
@ExtendWith(OutputCaptureExtension.class)
class PermissionApiTest extends ServiceTestSupport {

    @Autowired
    private MeterRegistry _meterRegistry;

    @BeforeEach
    void loadData() throws Exception {
        loadExampleData();
    }

    @Test
    void hasAnswersOneRolesResult() throws Exception {
        // Single answers are JSON strings, hence the quotes. Without userRoles the answer is
        // NOT_ALLOWED, and for an unknown item it is NOT_FOUND.
        assertThat(get("/has/READ@TASK,1?userRoles=PROFILE,1").body()).isEqualTo("\"OK\"");
        assertThat(get("/has/READ@TASK,1").body()).isEqualTo("\"NOT_ALLOWED\"");
        assertThat(get("/has/READ@TASK,9?userRoles=PROFILE,1").body()).isEqualTo("\"NOT_FOUND\"");
        // A role with nothing after the @ is rejected with 400.
        assertThat(get("/has/READ@").statusCode()).isEqualTo(400);
    }

    @Test
    void hasInBulkAnswersPerRoleAndWarnsOfExpensiveRequests(final CapturedOutput output) throws Exception {
        assertThat(JSON.readValue(post("/has", "{\"rolesToResolve\": [\"READ@TASK,1\", \"READ@TASK,3\"],"
                + " \"userRoles\": [\"PROFILE,1\"]}").body(), Map.class))
                .isEqualTo(Map.of("READ@TASK,1", "OK", "READ@TASK,3", "NOT_FOUND"));
        // A two-role request must not trigger the expensive-request warning.
        assertThat(output).doesNotContain("expensive has request");

        // 2501 roles checked against two user roles is still served with 200, but it is logged as
        // expensive.
        final List<String> roles = IntStream.range(0, 2501).mapToObj(i -> "ROLE_" + i).toList();
        final var request = Map.of("rolesToResolve", roles, "userRoles", List.of("PROFILE,1", "PROFILE,2"));
        assertThat(post("/has", JSON.writeValueAsString(request)).statusCode()).isEqualTo(200);
        assertThat(output).contains("expensive has request");
    }

    @Test
    void haveAnswersPerUserAndRefusesTooManyUsers() throws Exception {
        // Answers are keyed first by user role, then by the role resolved. PROFILE,7 is expected
        // to lack READ@TASK,1.
        assertThat(JSON.readValue(post("/have", "{\"rolesToResolve\": [\"READ@TASK,1\"],"
                + " \"userRoles\": [\"PROFILE,1\", \"PROFILE,7\"]}").body(), Map.class))
                .isEqualTo(Map.of("PROFILE,1", Map.of("READ@TASK,1", "OK"),
                        "PROFILE,7", Map.of("READ@TASK,1", "NOT_ALLOWED")));

        // 501 user roles are refused with 400 instead of being resolved.
        final List<String> users = IntStream.range(0, 501).mapToObj(i -> "PROFILE," + i).toList();
        final var request = Map.of("rolesToResolve", List.of("READ@TASK,1"), "userRoles", users);
        assertThat(post("/have", JSON.writeValueAsString(request)).statusCode()).isEqualTo(400);
    }

    @Test
    void visibilityAnswersTheRolesThatMayReadAnItem() throws Exception {
        // TASK,3 gets an empty list, not an error.
        assertThat(get("/visibility/TASK,1").body()).isEqualTo("[\"PROFILE,1\"]");
        assertThat(get("/visibility/TASK,3").body()).isEqualTo("[]");
    }

    @Test
    void visibilityInBulkAnswersPerItem() throws Exception {
        assertThat(JSON.readValue(post("/visibility", "[\"TASK,1\", \"TASK,3\"]").body(), Map.class))
                .isEqualTo(Map.of("TASK,1", List.of("PROFILE,1"), "TASK,3", List.of()));
    }

    @Test
    void searchRolesAnswersTheRolesARoleStandsFor() throws Exception {
        // The answer includes the role itself. It is read as a Set, so order is not checked.
        assertThat(JSON.readValue(get("/searchRoles/PROFILE,2").body(), Set.class))
                .isEqualTo(Set.of("PROFILE,2", "ALL", "LOGGED_IN", "USER_GROUP,5", "EDITOR"));
    }

    @Test
    void searchRolesInBulkAnswersPerRole() throws Exception {
        // The values are compared as lists, so the order of each answer is part of what is
        // checked.
        assertThat(JSON.readValue(post("/searchRoles", "[\"ALL\", \"USER_GROUP,5\"]").body(), Map.class))
                .isEqualTo(Map.of("ALL", List.of("ALL"), "USER_GROUP,5", List.of("USER_GROUP,5", "ALL", "LOGGED_IN", "EDITOR")));
    }

    @Test
    void waitForOneOffsetAnswersWhetherItIsStored() throws Exception {
        final String topic = "/consumerOffsets/waitFor/just.permission.config";
        // Offset 0 of partition 0 of the config topic is expected to be stored once example data
        // is loaded.
        assertThat(get(topic + "?partition=0&offset=0").body()).isEqualTo("true");
        final long start = System.nanoTime();
        // Offset 1000 is never reached, so the answer is false, and only after the 300 ms timeout
        // has run out.
        assertThat(get(topic + "?partition=0&offset=1000&timeout=300").body()).isEqualTo("false");
        assertThat(System.nanoTime() - start).isGreaterThan(290_000_000L);
        // partition is required, so leaving it out gives 400.
        assertThat(get(topic + "?offset=0").statusCode()).isEqualTo(400);
    }

    @Test
    void waitForOffsetsInBulk() throws Exception {
        // Keys name topic and partition as topic-partition, here partition 0.
        assertThat(post("/consumerOffsets/waitFor", "{\"offsets\": {\"just.permission.config-0\": 0}}").body())
                .isEqualTo("true");
        assertThat(post("/consumerOffsets/waitFor", "{\"offsets\": {\"just.permission.config-0\": 1000}}").body())
                .isEqualTo("false");
    }

    @Test
    void heartbeatReportsEveryConsumer() throws Exception {
        final var response = get("/heartbeat");
        assertThat(response.statusCode()).isEqualTo(200);
        // One entry per topic consumer on partition 0, four in all, each reporting OK.
        assertThat(JSON.readValue(response.body(), Map.class)).containsOnlyKeys(
                "KafkaConsumer-just.permission.config-0", "KafkaConsumer-just.permission.item-0",
                "KafkaConsumer-just.permission.singleRoleAssignment-0",
                "KafkaConsumer-just.permission.multiRoleAssignment-0").containsValue("OK").hasSize(4);
        // HEAD is answered as well as GET.
        assertThat(head("/heartbeat").statusCode()).isEqualTo(200);
    }

    @Test
    void errorAnswers500WithAnErrorUid() throws Exception {
        final var response = get("/error");
        assertThat(response.statusCode()).isEqualTo(500);
        // The uid is expected to be at least 1 000 000.
        assertThat(JSON.readTree(response.body()).get("uid").asLong()).isGreaterThanOrEqualTo(1_000_000L);
    }

    @Test
    void h2ConsoleShowsItsLoginPage() throws Exception {
        final var response = get("/h2-console/");
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("H2 Console");
    }

    @Test
    void monitoringRequestsAreNotObserved() throws Exception {
        get("/internal/monitoring/health");
        get("/heartbeat");
        // Request metrics may be recorded after the response arrives, so this waits for the
        // heartbeat timer before checking that the health endpoint has none.
        await().until(() -> _meterRegistry.find("http.server.requests").tag("uri", "/heartbeat").timer() != null);
        assertThat(_meterRegistry.find("http.server.requests").tag("uri", "/internal/monitoring/health").timer())
                .isNull();
    }
}
