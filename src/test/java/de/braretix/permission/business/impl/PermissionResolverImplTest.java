/*
 * Exercises PermissionResolver and InversePermissionResolver over the same services the Kafka
 * consumers write through. Items are stored with ItemService, role replacements with RoleService
 * and READ configs with ConfigService; then resolve, visibility and resolveToSearchRoles are
 * queried. The helpers turn role names into typed role sets, and has asks for one ApiRole and
 * returns only its result. Each test uses its own item and role numbers.
 */
package de.braretix.permission.business.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.google.common.collect.ImmutableSet;

import de.braretix.permission.ServiceTestSupport;
import de.braretix.permission.business.AuthorizationResult;
import de.braretix.permission.business.InversePermissionResolver;
import de.braretix.permission.business.PermissionResolver;
import de.braretix.permission.business.config.ConfigService;
import de.braretix.permission.business.config.model.ConfigForItemType;
import de.braretix.permission.business.config.model.PermissionPath;
import de.braretix.permission.business.config.model.Replacement;
import de.braretix.permission.business.item.ItemService;
import de.braretix.permission.business.item.model.Item;
import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.business.item.model.ItemType;
import de.braretix.permission.business.role.RoleService;
import de.braretix.permission.business.role.model.ApiRole;
import de.braretix.permission.business.role.model.DirectlyResolvableRole;
import de.braretix.permission.business.role.model.Role;
import de.braretix.permission.business.role.model.SearchRole;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Puts data in through the services the consumers call, then asks the resolvers.
 */
class PermissionResolverImplTest extends ServiceTestSupport {

    @Autowired
    private PermissionResolver _resolver;
    @Autowired
    private InversePermissionResolver _inverseResolver;
    @Autowired
    private ItemService _itemService;
    @Autowired
    private RoleService _roleService;
    @Autowired
    private ConfigService _configService;

    private static Set<Role> roles(final String... names) {
        return java.util.Arrays.stream(names).map(Role::valueOf).collect(ImmutableSet.toImmutableSet());
    }

    private static Set<SearchRole> user(final String... names) {
        return java.util.Arrays.stream(names).map(SearchRole::valueOf).collect(ImmutableSet.toImmutableSet());
    }

    /**
     * Resolves a single ApiRole against the given search roles. With no userRoles, the user holds
     * no roles at all.
     */
    private AuthorizationResult has(final String role, final String... userRoles) {
        return _resolver.resolve(Set.of(ApiRole.valueOf(role)), user(userRoles)).get(ApiRole.valueOf(role));
    }

    /**
     * A null parent stores a root item.
     */
    private void item(final String id, final String parent) {
        _itemService.storeItems(List.of(new Item(ItemId.valueOf(id), parent == null ? null : ItemId.valueOf(parent))));
    }

    /**
     * Stores the given roles as the anyOf replacement of the role. The cast requires the name to
     * parse to a DirectlyResolvableRole.
     */
    private void replace(final String role, final String... replacements) {
        _roleService.replaceRoleReplacements(
                Map.of((DirectlyResolvableRole) Role.valueOf(role), new Replacement(roles(replacements))));
    }

    private void readConfig(final String type, final Replacement replacement) {
        _configService.replaceConfig(ItemType.get(type), ConfigForItemType.builder()
                .add(PermissionPath.builder().add("**").add(type).add("READ").build(), replacement)
                .build());
    }

    @Test
    void guardsMustAllBeGrantedButAreLeftOutOfVisibility() {
        item("GRD,1", null);
        readConfig("GRD", new Replacement(roles("PROFILE,21"), roles("USER_GROUP,22")));
        replace("USER_GROUP,22", "PROFILE,22");

        // Holding the anyOf role alone is not enough: the guard USER_GROUP,22 must also be
        // granted, here through PROFILE,22.
        assertThat(has("READ@GRD,1", "PROFILE,21")).isEqualTo(AuthorizationResult.NOT_ALLOWED);
        assertThat(has("READ@GRD,1", "PROFILE,21", "PROFILE,22")).isEqualTo(AuthorizationResult.OK);
        // Visibility lists only the anyOf role, not the guard.
        assertThat(_resolver.visibility(Set.of(ItemId.valueOf("GRD,1"))).values()).containsExactly(SearchRole.valueOf("PROFILE,21"));
    }

    @Test
    void cyclesEndAsNotAllowed() {
        // USER_GROUP,31 and USER_GROUP,32 replace each other, so the walk must stop on revisits;
        // the timeout below turns a hang into a failure.
        replace("USER_GROUP,31", "USER_GROUP,32");
        replace("USER_GROUP,32", "USER_GROUP,31", "PROFILE,33");

        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // USER_GROUP,31 reaches PROFILE,33 through USER_GROUP,32.
            assertThat(has("USER_GROUP,31", "PROFILE,33")).isEqualTo(AuthorizationResult.OK);
            // With PROFILE,34, the whole cycle is walked without a match and ends as NOT_ALLOWED.
            assertThat(has("USER_GROUP,31", "PROFILE,34")).isEqualTo(AuthorizationResult.NOT_ALLOWED);
        });
    }

    @Test
    void loggedInIsGrantedToAnyUserButAllAlone() {
        // A user holding a profile has LOGGED_IN, while a user with only ALL or with no roles does
        // not. ALL is granted even to a user with no roles.
        assertThat(has("LOGGED_IN", "PROFILE,1")).isEqualTo(AuthorizationResult.OK);
        assertThat(has("LOGGED_IN", "ALL")).isEqualTo(AuthorizationResult.NOT_ALLOWED);
        assertThat(has("LOGGED_IN")).isEqualTo(AuthorizationResult.NOT_ALLOWED);
        assertThat(has("ALL")).isEqualTo(AuthorizationResult.OK);
    }

    @Test
    void unknownItemsAreNotFoundAndKnownOnesNotAllowed() {
        item("NFD,1", null);
        // A stored item whose type has no config is NOT_ALLOWED; an unknown id is NOT_FOUND and
        // gets no visibility entry.
        assertThat(has("READ@NFD,1", "PROFILE,1")).isEqualTo(AuthorizationResult.NOT_ALLOWED);
        assertThat(has("READ@NFD,2", "PROFILE,1")).isEqualTo(AuthorizationResult.NOT_FOUND);
        assertThat(_resolver.visibility(Set.of(ItemId.valueOf("NFD,2"))).isEmpty()).isTrue();
    }

    @Test
    void tenantManagersAreResolvedForAuthorizationAndCollectedForVisibility() {
        item("TENANT,41", null);
        item("TDOC,1", "TENANT,41");
        // MANAGER@TENANT,* in the config stands for the manager of the tenant on the document's
        // path, here TENANT,41.
        readConfig("TDOC", new Replacement(roles("MANAGER@TENANT,*")));
        replace("MANAGER@TENANT,41", "PROFILE,41");

        assertThat(has("READ@TDOC,1", "PROFILE,41")).isEqualTo(AuthorizationResult.OK);
        assertThat(has("READ@TDOC,1", "PROFILE,42")).isEqualTo(AuthorizationResult.NOT_ALLOWED);
        // Visibility keeps the tenant manager role itself, not the profile that replaces it.
        assertThat(_resolver.visibility(Set.of(ItemId.valueOf("TDOC,1"))).values())
                .containsExactly(SearchRole.valueOf("MANAGER@TENANT,41"));
    }

    @Test
    void searchRolesFollowProfilesAndUserGroupsOnly() {
        // PROFILE,51 is the manager of tenant 51, and that manager is in turn the manager of
        // tenant 52. USER_GROUP,53 is given to PROFILE,51, and USER_GROUP,54 to USER_GROUP,53.
        replace("MANAGER@TENANT,51", "PROFILE,51");
        replace("MANAGER@TENANT,52", "MANAGER@TENANT,51");
        replace("USER_GROUP,53", "PROFILE,51");
        replace("USER_GROUP,54", "USER_GROUP,53");

        final SearchRole profile = SearchRole.valueOf("PROFILE,51");
        // From PROFILE,51, the inverse walk reaches ALL, LOGGED_IN, MANAGER@TENANT,51 and both
        // user groups, but not MANAGER@TENANT,52. So the walk goes on from profiles and user
        // groups but not from a manager role.
        assertThat(_inverseResolver.resolveToSearchRoles(Set.of(profile)).get(profile)).isEqualTo(user(
                "PROFILE,51", "ALL", "LOGGED_IN", "MANAGER@TENANT,51", "USER_GROUP,53", "USER_GROUP,54"));
        final SearchRole manager = SearchRole.valueOf("MANAGER@TENANT,51");
        // A manager role alone yields itself and ALL, without LOGGED_IN.
        assertThat(_inverseResolver.resolveToSearchRoles(Set.of(manager)).get(manager))
                .isEqualTo(user("MANAGER@TENANT,51", "ALL"));
    }
}
