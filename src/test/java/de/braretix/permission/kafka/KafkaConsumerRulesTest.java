/*
 * Calls the process methods of the service's four Kafka consumers directly with hand-built
 * ConsumerRecords. It then reads the results back through ItemDAO, RoleService and ConfigService
 * to pin down how each consumer treats keys, values, repeats, tombstones and broken records. One
 * test builds its own ItemConsumer around a mocked client and runs initConsumer, pollConsumer and
 * commit in that order. The last test checks the config path parser alone.
 */
package de.braretix.permission.kafka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.permission.ServiceTestSupport;
import de.braretix.permission.business.config.ConfigService;
import de.braretix.permission.business.config.model.PermissionPath;
import de.braretix.permission.business.config.model.Replacement;
import de.braretix.permission.business.item.ItemService;
import de.braretix.permission.business.item.model.Item;
import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.business.role.RoleService;
import de.braretix.permission.business.role.model.DirectlyResolvableRole;
import de.braretix.permission.business.role.model.ItemRoleWithoutType;
import de.braretix.permission.business.offsets.ConsumerOffsetService;
import de.braretix.permission.business.role.model.Role;
import de.braretix.permission.persistence.ItemDAO;
import de.braretix.permission.persistence.TransactionSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Hands batches to the consumers of the running service, as a poll does.
 */
@ExtendWith(OutputCaptureExtension.class)
class KafkaConsumerRulesTest extends ServiceTestSupport {

    @Autowired
    private ItemConsumer _itemConsumer;
    @Autowired
    private SingleRoleConsumer _singleRoleConsumer;
    @Autowired
    private MultiRoleConsumer _multiRoleConsumer;
    @Autowired
    private ConfigConsumer _configConsumer;
    @Autowired
    private ItemDAO _itemDAO;
    @Autowired
    private RoleService _roleService;
    @Autowired
    private ConfigService _configService;
    @Autowired
    private ItemService _itemService;
    @Autowired
    private ConsumerOffsetService _consumerOffsetService;
    @Autowired
    private KafkaConfigurationProvider _configurationProvider;
    @Autowired
    private TransactionSupport _transactionSupport;

    /**
     * Keys and values alternating, all on one partition.
     */
    private static ConsumerRecords<String, String> batch(final String topic, final String... keysAndValues) {
        final List<ConsumerRecord<String, String>> records = new ArrayList<>();
        // Records get offsets 0, 1, 2 in order, so a later record for a key is also later in the
        // batch. An odd number of arguments fails on keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            records.add(new ConsumerRecord<>(topic, 0, i / 2, keysAndValues[i], keysAndValues[i + 1]));
        }
        return new ConsumerRecords<>(Map.of(new TopicPartition(topic, 0), records));
    }

    private static ItemId item(final String id) {
        return ItemId.valueOf(id);
    }

    private Set<Role> replacements(final String role) {
        // Reads the anyOf roles stored for one role; the cast requires a name that parses to a
        // DirectlyResolvableRole.
        final DirectlyResolvableRole key = (DirectlyResolvableRole) Role.valueOf(role);
        return _roleService.getReplacements(Set.of(key)).get(key).getAnyOf();
    }

    @Test
    void itemBatchesSkipBrokenRecordsAndKeepTheLastRecordPerItem() {
        // RULE,5 is stored first so that the tombstone at the end of the next batch has something
        // to delete.
        _itemConsumer.process(batch(ItemConsumer.TOPIC, "RULE,5", "{}"));
        // RULE,1 is stored with params. The key that is no item id and RULE,2 with broken JSON are
        // skipped without stopping the batch. RULE,3 ends on a tombstone and is gone, while
        // RULE,4's tombstone is followed by a value, so it stays with parent RULE,1.
        _itemConsumer.process(batch(ItemConsumer.TOPIC,
                "RULE,1", "{\"params\": [\"a\", \"b\"]}",
                "no item id", "{}",
                "RULE,2", "{not json",
                "RULE,3", "{}",
                "RULE,3", null,
                "RULE,4", null,
                "RULE,4", "{\"parent\": \"RULE,1\"}",
                "RULE,5", null));

        final Map<ItemId, Item> stored = _itemDAO.getByIds(
                Set.of(item("RULE,1"), item("RULE,2"), item("RULE,3"), item("RULE,4"), item("RULE,5")));
        // Only RULE,1 and RULE,4 remain, so the last record per item decides.
        assertThat(stored).containsOnlyKeys(item("RULE,1"), item("RULE,4"));
        assertThat(stored.get(item("RULE,1")).getParams()).containsExactly("a", "b");
        assertThat(stored.get(item("RULE,4")).getParentId()).contains(item("RULE,1"));
    }

    @Test
    void singleRoleBatchesAddOnlyOnTAndDropKeysThatAreNoDirectlyResolvableRole() {
        // Keys are "role;assigned role" pairs. PROFILE,901 with "t" is added, while "true" for 902
        // adds nothing, since only "t" counts. 903 is added and then removed by "f". The key
        // without ";", the null key, and the keys led by PROFILE,905 or READ@* are dropped.
        _singleRoleConsumer.process(batch(SingleRoleConsumer.TOPIC,
                "RULE_SINGLE;PROFILE,901", "t",
                "RULE_SINGLE;PROFILE,902", "true",
                "RULE_SINGLE;PROFILE,903", "t",
                "RULE_SINGLE;PROFILE,903", "f",
                "RULE_SINGLE PROFILE,904", "t",
                null, "t",
                "PROFILE,905;PROFILE,906", "t",
                "READ@*;PROFILE,906", "t"));

        assertThat(replacements("RULE_SINGLE")).containsExactly(Role.valueOf("PROFILE,901"));
        // Nothing is replaced by PROFILE,906, so neither of the last two keys was stored.
        assertThat(_roleService.getInverseAllowedReplacements(Set.of(Role.valueOf("PROFILE,906"))).isEmpty()).isTrue();
    }

    @Test
    void multiRoleBatchesReplaceStripGuardsAndClear(final CapturedOutput output) {
        // RULE_CLEARED gets a replacement first, so the empty value later has something to clear.
        _multiRoleConsumer.process(batch(MultiRoleConsumer.TOPIC, "RULE_CLEARED", "[\"PROFILE,910\"]"));
        // A value is either a JSON array of anyOf roles or an object with anyOf and allOf. The
        // second RULE_MULTI record replaces the first rather than adding to it. Broken JSON is
        // skipped, a profile key is dropped, and an empty value clears the role.
        _multiRoleConsumer.process(batch(MultiRoleConsumer.TOPIC,
                "RULE_MULTI", "[\"PROFILE,911\"]",
                "RULE_MULTI", "[\"PROFILE,912\", \"USER_GROUP,913\"]",
                "RULE_GUARDED", "{\"anyOf\": [\"PROFILE,914\"], \"allOf\": [\"PROFILE,915\"]}",
                "RULE_BROKEN", "{not json",
                "PROFILE,916", "[\"PROFILE,917\"]",
                "RULE_CLEARED", ""));

        assertThat(replacements("RULE_MULTI")).containsOnly(Role.valueOf("PROFILE,912"), Role.valueOf("USER_GROUP,913"));
        // The allOf part of RULE_GUARDED is dropped with a log message, and its anyOf is kept.
        assertThat(replacements("RULE_GUARDED")).containsOnly(Role.valueOf("PROFILE,914"));
        assertThat(output).contains("guards are not supported for role assignments");
        assertThat(replacements("RULE_CLEARED")).isEmpty();
        // PROFILE,916 as a key is dropped, so nothing is replaced by PROFILE,917.
        assertThat(_roleService.getInverseAllowedReplacements(Set.of(Role.valueOf("PROFILE,917"))).isEmpty()).isTrue();
    }

    @Test
    void configBatchesKeepTheLastValueAndAnUnparsableValueEmptiesTheConfig() {
        // A one-item path with the root RULEC,1, used to query the config of type RULEC.
        final ImmutableList<Item> path = ImmutableList.of(new Item(item("RULEC,1"), null));
        // Both records share the key RULEC; only the second value survives, so PROFILE,920 no
        // longer grants READ.
        _configConsumer.process(batch(ConfigConsumer.TOPIC,
                "RULEC", "{\"**/RULEC/READ\": [\"PROFILE,920\"]}",
                "RULEC", "{\"**/RULEC/READ\": [\"PROFILE,921\"]}"));
        assertThat(_configService.get(path, ItemRoleWithoutType.READ))
                .isEqualTo(new Replacement(ImmutableSet.of(Role.valueOf("PROFILE,921"))));

        // An unparsable value empties the RULEC config rather than keeping the last good one.
        _configConsumer.process(batch(ConfigConsumer.TOPIC, "RULEC", "{not json"));
        assertThat(_configService.get(path, ItemRoleWithoutType.READ)).isEqualTo(Replacement.EMPTY);
    }

    /**
     * The client answers null for a partition with no committed offset.
     */
    @Test
    void anEmptyPartitionWithNothingCommittedCountsAsRead() {
        final TopicPartition partition = new TopicPartition(ItemConsumer.TOPIC, 0);
        final Consumer<String, String> client = mock();
        // The mocked client has one partition at end offset 0 and a committed map whose value for
        // it is null.
        when(client.partitionsFor(ItemConsumer.TOPIC))
                .thenReturn(List.of(new PartitionInfo(ItemConsumer.TOPIC, 0, null, null, null)));
        when(client.poll(any(Duration.class))).thenReturn(ConsumerRecords.empty());
        when(client.endOffsets(Set.of(partition))).thenReturn(Map.of(partition, 0L));
        final Map<TopicPartition, OffsetAndMetadata> nothingCommitted = new HashMap<>();
        nothingCommitted.put(partition, null);
        when(client.committed(Set.of(partition))).thenReturn(nothingCommitted);
        // The consumer gets the mock through its supplier and the real services of the running
        // context.
        final ItemConsumer consumer = new ItemConsumer(() -> client, _itemService, _consumerOffsetService,
                _configurationProvider, _transactionSupport);

        // After init, one empty poll and a commit, no error is reported, so a null committed
        // offset with end offset 0 counts as fully read.
        consumer.initConsumer();
        consumer.pollConsumer();
        consumer.commit();
        assertThat(consumer.getError()).isEmpty();
    }

    @Test
    void pathsParseIntoWordsWithParams() {
        // Spaces are trimmed, empty params and the empty segment between "//" are dropped, and an
        // unclosed bracket still yields its param: "a[x, y ,]" gives a with x and y, and "c[w"
        // gives c with w.
        assertThat(ConfigConsumer.PathParser.parse(" **/ a[x, y ,]/b//c[w"))
                .isEqualTo(PermissionPath.builder().add("**").add("a", "x", "y").add("b").add("c", "w").build());
    }
}
