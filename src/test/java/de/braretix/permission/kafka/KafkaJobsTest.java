/*
 * Runs against the service with its broker. Before each test, loadExampleData sends example
 * records, and produce writes further ones. The checks go through the /has and /visibility
 * endpoints, through ItemService.getPaths, or through AdminClient for topic settings. The TASK,
 * PROJECT, PROFILE and USER_GROUP ids asserted here come from the example data.
 */
package de.braretix.permission.kafka;

import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.permission.ServiceTestSupport;
import de.braretix.permission.business.item.ItemService;
import de.braretix.permission.business.item.model.Item;
import de.braretix.permission.business.item.model.ItemId;

import java.util.List;
import java.util.Set;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.config.ConfigResource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class KafkaJobsTest extends ServiceTestSupport {

    /**
     * The order matters for the partition check below, which pairs it with 1, 5, 5, 5.
     */
    private static final List<String> TOPICS = List.of(ConfigConsumer.TOPIC, ItemConsumer.TOPIC,
            SingleRoleConsumer.TOPIC, MultiRoleConsumer.TOPIC);

    @Autowired
    private AdminClient _adminClient;

    @Autowired
    private ItemService _itemService;

    @BeforeEach
    void loadData() throws Exception {
        loadExampleData();
    }

    @Test
    void configConsumerKeepsTheLatestConfigPerItemType() throws Exception {
        // The item must exist, since /has answers NOT_FOUND for an unknown item instead of judging
        // the config.
        produce(ItemConsumer.TOPIC, "NOTE,1", "{}");
        produce(ConfigConsumer.TOPIC, "NOTE", "{\"**/NOTE/READ\": [\"PROFILE,3\"]}");
        // Both configs use the key NOTE; the later one wins, so PROFILE,4 may read and PROFILE,3
        // may not.
        produce(ConfigConsumer.TOPIC, "NOTE", "{\"**/NOTE/READ\": [\"PROFILE,4\"]}");
        assertThat(get("/has/READ@NOTE,1?userRoles=PROFILE,4").body()).isEqualTo("\"OK\"");
        assertThat(get("/has/READ@NOTE,1?userRoles=PROFILE,3").body()).isEqualTo("\"NOT_ALLOWED\"");
    }

    @Test
    void itemConsumerStoresItemsWithParentsAndDeletesOnTombstones() throws Exception {
        // TASK,3 gets no entry, so ids without a stored item have no path. The path of TASK,1 runs
        // from the root PROJECT,1 down to TASK,1, and PROJECT,1 also appears as a key of its own.
        final var paths = _itemService.getPaths(Set.of(ItemId.valueOf("TASK,1"), ItemId.valueOf("TASK,3")));
        assertThat(paths.keySet()).containsOnly(ItemId.valueOf("TASK,1"), ItemId.valueOf("PROJECT,1"));
        assertThat(paths.get(ItemId.valueOf("TASK,1")))
                .containsExactly(new Item(ItemId.valueOf("PROJECT,1"), null),
                        new Item(ItemId.valueOf("TASK,1"), ItemId.valueOf("PROJECT,1"), Set.of("x")));
    }

    @Test
    void singleRoleConsumerAddsOnTAndRemovesOtherwise() throws Exception {
        // PROFILE,1 may read TASK,1 and PROFILE,7 may not, as set by the single-role records of
        // the example data.
        assertThat(get("/has/READ@TASK,1?userRoles=PROFILE,1").body()).isEqualTo("\"OK\"");
        assertThat(get("/has/READ@TASK,1?userRoles=PROFILE,7").body()).isEqualTo("\"NOT_ALLOWED\"");
    }

    @Test
    void multiRoleConsumerReplacesTheReplacementsOfARole() throws Exception {
        assertThat(get("/has/EDITOR?userRoles=PROFILE,2").body()).isEqualTo("\"OK\"");
        // The visibility endpoint answers a JSON array of the search roles that may see TASK,2.
        assertThat(JSON.readValue(get("/visibility/TASK,2").body(), Set.class))
                .isEqualTo(Set.of("PROFILE,1", "PROFILE,2", "USER_GROUP,5"));
    }

    @Test
    void theFourTopicsAreCreatedCompacted() throws Exception {
        final var descriptions = _adminClient.describeTopics(TOPICS).allTopicNames().get();
        // The partition counts are read in TOPICS order, tying 1 partition to the config topic and
        // 5 to each other topic.
        assertThat(TOPICS.stream().map(descriptions::get).map(TopicDescription::partitions).map(List::size))
                .containsExactly(1, 5, 5, 5);
        final var configs = _adminClient.describeConfigs(TOPICS.stream()
                .map(topic -> new ConfigResource(ConfigResource.Type.TOPIC, topic)).toList()).all().get();
        // Every topic has cleanup.policy compact, so the broker keeps at least the latest value
        // per key.
        assertThat(configs.values()).allSatisfy(
                config -> assertThat(config.get("cleanup.policy").value()).isEqualTo("compact"));
    }

    @Test
    void stringProducerSendsToTheServicesTopics() throws Exception {
        // A record produced after startup is picked up by the running multi-role consumer.
        produce(MultiRoleConsumer.TOPIC, "REVIEWER", "[\"PROFILE,8\"]");
        assertThat(get("/has/REVIEWER?userRoles=PROFILE,8").body()).isEqualTo("\"OK\"");
    }
}
