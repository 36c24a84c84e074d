/*
 * Tests the item, role, node-state and consumer-offset storage against the database set up by
 * ServiceTestSupport. Each test works on its own ids (the PTH, PRM and SPL prefixes, role numbers
 * 61 to 72, topic wake-0), so rows written by one test do not meet the assertions of another. The
 * two offset tests build their own ConsumerOffsetServiceImpl over the shared DAO, so waiting and
 * startup-topic state start empty in each.
 */
package de.braretix.permission.persistence;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableTable;

import de.braretix.permission.ServiceTestSupport;
import de.braretix.permission.business.config.model.Replacement;
import de.braretix.permission.business.item.ItemService;
import de.braretix.permission.business.item.model.Item;
import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.business.offsets.ConsumerOffsetService;
import de.braretix.permission.business.offsets.impl.ConsumerOffsetServiceImpl;
import de.braretix.permission.business.role.RoleService;
import de.braretix.permission.business.role.model.DirectlyResolvableRole;
import de.braretix.permission.business.role.model.ProfileRole;
import de.braretix.permission.business.role.model.Role;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The services and DAOs beneath the consumers and resolvers, on the service's H2 schema.
 */
class StorageRulesTest extends ServiceTestSupport {

    @Autowired
    private ItemService _itemService;
    @Autowired
    private ItemDAO _itemDAO;
    @Autowired
    private RoleService _roleService;
    @Autowired
    private ConsumerOffsetDAO _consumerOffsetDAO;
    @Autowired
    private NodeStateDAO _nodeStateDAO;

    private static ItemId id(final String id) {
        return ItemId.valueOf(id);
    }

    /**
     * The cast throws ClassCastException if the name parses to a role that is not directly
     * resolvable, so only such names may be passed here.
     */
    private static DirectlyResolvableRole role(final String name) {
        return (DirectlyResolvableRole) Role.valueOf(name);
    }

    @Test
    void pathsRunFromTheRootAndBrokenChainsGiveNone() {
        // PTH,1 is a root because its parent is null. PTH,4 points at PTH,0, which is never
        // stored, so its chain is broken.
        _itemService.storeItems(List.of(new Item(id("PTH,1"), null), new Item(id("PTH,2"), id("PTH,1"), Set.of("x")),
                new Item(id("PTH,3"), id("PTH,2")), new Item(id("PTH,4"), id("PTH,0"))));

        // PTH,9 is not stored at all.
        final var paths = _itemService.getPaths(Set.of(id("PTH,3"), id("PTH,4"), id("PTH,9")));
        // The path runs from the root down to the item asked for, in that order.
        assertThat(paths.get(id("PTH,3"))).extracting(Item::getId).containsExactly(id("PTH,1"), id("PTH,2"), id("PTH,3"));
        // PTH,2 was not asked for but still has an entry, because it lies on the path of PTH,3.
        // Its last element carries the params stored with it.
        assertThat(paths.get(id("PTH,2")).getLast().getParams()).containsExactly("x");
        // A broken chain gives no entry at all, not a partial path.
        assertThat(paths.containsKey(id("PTH,4"))).isFalse();
        assertThat(paths.containsKey(id("PTH,9"))).isFalse();
    }

    @Test
    void itemsAreStoredWithFreshParamsAndDeleted() {
        _itemDAO.storeItems(List.of(new Item(id("PRM,1"), null, Set.of("a", "b"))));
        // Storing the same id again replaces the parent and the whole param set.
        _itemDAO.storeItems(List.of(new Item(id("PRM,1"), id("PRM,0"), Set.of("c"))));
        // Here a and b are gone, so params are replaced, not merged.
        assertThat(_itemDAO.getByIds(Set.of(id("PRM,1")))).containsValue(new Item(id("PRM,1"), id("PRM,0"), Set.of("c")));

        _itemDAO.deleteItems(Set.of(id("PRM,1")));
        assertThat(_itemDAO.getByIds(Set.of(id("PRM,1")))).isEmpty();
    }

    @Test
    void invalidReplacementsAreDroppedAndTheRestStored() {
        // Of these three pairs, READ@TASK,1 as a replacement for USER_GROUP,61 is expected to be
        // dropped. The other two are expected to be kept.
        _roleService.storeRoleReplacements(ImmutableTable.<DirectlyResolvableRole, Role, Boolean>builder()
                .put(role("USER_GROUP,61"), Role.valueOf("READ@TASK,1"), true)
                .put(role("USER_GROUP,61"), Role.valueOf("PROFILE,62"), true)
                .put(role("READ@FLT,1"), Role.valueOf("EDITOR"), true)
                .build());
        // EDITOR is expected to be dropped as a replacement for FILTERED, although it is kept for
        // READ@FLT,1 above.
        _roleService.replaceRoleReplacements(Map.of(role("FILTERED"),
                new Replacement(ImmutableSet.of(Role.valueOf("PROFILE,63"), Role.valueOf("EDITOR")))));

        assertThat(_roleService.getReplacements(Set.of(role("USER_GROUP,61"), role("READ@FLT,1"), role("FILTERED"))))
                .containsEntry(role("USER_GROUP,61"), new Replacement(Set.of(Role.valueOf("PROFILE,62"))))
                .containsEntry(role("READ@FLT,1"), new Replacement(Set.of(Role.valueOf("EDITOR"))))
                .containsEntry(role("FILTERED"), new Replacement(Set.of(Role.valueOf("PROFILE,63"))));
    }

    @Test
    void roleQueriesSplitProfileReplacementsFromTheRest() {
        _roleService.replaceRoleReplacements(Map.of(role("READ@SPL,1"),
                new Replacement(ImmutableSet.of(Role.valueOf("PROFILE,71"), Role.valueOf("USER_GROUP,72")))));
        final Set<DirectlyResolvableRole> roles = Set.of(role("READ@SPL,1"), role("READ@SPL,2"));

        // Only USER_GROUP,72 remains for READ@SPL,1 once its profile replacement is split off.
        // READ@SPL,2 has no replacements and maps to Replacement.EMPTY rather than being absent.
        assertThat(_roleService.getNonProfileReplacements(roles))
                .containsEntry(role("READ@SPL,1"), new Replacement(Set.of(Role.valueOf("USER_GROUP,72"))))
                .containsEntry(role("READ@SPL,2"), Replacement.EMPTY);
        // READ@SPL,1 matches through PROFILE,71. ProfileRole(72) matches nothing, because 72 was
        // stored as a user group, not as a profile.
        assertThat(_roleService.filterRolesForProfiles(roles, Set.of(new ProfileRole(71), new ProfileRole(72))))
                .containsExactly(role("READ@SPL,1"));
    }

    @Test
    void nodeStateKeepsTheFirstDefaultUntilSet() {
        assertThat(_nodeStateDAO.getValueOrStoreDefault("TEST_KEY", "first")).isEqualTo("first");
        // The second default is ignored once a value exists.
        assertThat(_nodeStateDAO.getValueOrStoreDefault("TEST_KEY", "second")).isEqualTo("first");
        // setValue overwrites the stored value regardless of how it was first set.
        _nodeStateDAO.setValue("TEST_KEY", "third");
        assertThat(_nodeStateDAO.getValue("TEST_KEY")).isEqualTo("third");
    }

    @Test
    void waitersAreWokenByTheCommitCallbackOrGiveUpAtTheirTimeout() throws Exception {
        final ConsumerOffsetService service = new ConsumerOffsetServiceImpl(_consumerOffsetDAO, Clock.systemUTC());
        // Waits on another thread, for up to 20 000 ms, until wake-0 reaches offset 5.
        final var waiter = CompletableFuture.supplyAsync(() -> service.isConsumed(Map.of("wake-0", 5L), 20_000));
        // Gives the waiter time to start waiting before any offset is stored.
        Thread.sleep(200);
        // Offset 3 is below the awaited 5, so this commit must not complete the waiter.
        service.storeOffsets(Map.of("wake-0", 3L)).afterCommit();
        service.storeOffsets(Map.of("wake-0", 5L)).afterCommit();
        // The waiter must finish within 5 s, well before its own 20 s timeout, so it has to be
        // woken by the commit callback.
        assertThat(waiter.get(5, TimeUnit.SECONDS)).isTrue();
        // Only topics that have a stored offset appear, with the latest value, 5. The unknown
        // other-0 is left out.
        assertThat(_consumerOffsetDAO.getOffsets(Set.of("wake-0", "other-0"))).isEqualTo(Map.of("wake-0", 5L));

        final long start = System.nanoTime();
        // Offset 6 is never stored, so the call returns false only when its 200 ms timeout runs
        // out.
        assertThat(service.isConsumed(Map.of("wake-0", 6L), 200)).isFalse();
        // The 190 ms bound leaves 10 ms of slack for clock granularity.
        assertThat(System.nanoTime() - start).isGreaterThan(190_000_000L);
    }

    @Test
    void initialOffsetsAreConsumedOnceEveryRequiredTopicIsMarked() {
        final ConsumerOffsetService service = new ConsumerOffsetServiceImpl(_consumerOffsetDAO, Clock.systemUTC());
        service.addTopicRequiredToReadAtStartup("a");
        service.addTopicRequiredToReadAtStartup("b");
        service.markTopicAsInitialized("a");
        // With only a marked, the required topic b is still open.
        assertThat(service.initialOffsetsConsumed()).isFalse();
        service.markTopicAsInitialized("b");
        assertThat(service.initialOffsetsConsumed()).isTrue();
    }
}
