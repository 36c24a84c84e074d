/*
 * Checks how ConfigServiceImpl combines configs along a path of items. For each item type, a
 * ConfigForItemType maps permission paths to Replacements, and get takes the items from the root
 * down to the target plus an item role. The anyOf roles come from the first item on the path whose
 * config matches. The allOf guards of every matching item are collected. A role that nothing
 * matches gives Replacement.EMPTY.
 */
package de.braretix.permission.business.config.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.common.collect.ImmutableSet;

import de.braretix.permission.business.config.model.ConfigForItemType;
import de.braretix.permission.business.config.model.PermissionPath;
import de.braretix.permission.business.config.model.Replacement;
import de.braretix.permission.business.item.model.Item;
import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.business.item.model.ItemType;
import de.braretix.permission.business.role.model.ItemRoleWithoutType;
import de.braretix.permission.business.role.model.Role;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConfigServiceImplTest {

    private static final Item ORG = new Item(ItemId.valueOf("ORG,1"), null);
    /**
     * DOC is a child of ORG and carries the param "signed", which its READ path requires.
     */
    private static final Item DOC = new Item(ItemId.valueOf("DOC,1"), ORG.getId(), Set.of("signed"));

    private static Set<Role> roles(final String... names) {
        return java.util.Arrays.stream(names).map(Role::valueOf).collect(ImmutableSet.toImmutableSet());
    }

    private static PermissionPath path(final String last, final String... params) {
        return PermissionPath.builder().add("**").add("DOC", params).add(last).build();
    }

    @Test
    void theFirstMatchingItemOnThePathGivesAnyOfAndEveryItemAddsItsGuards() {
        final ConfigServiceImpl service = new ConfigServiceImpl();
        service.replaceConfig(ItemType.get("ORG"), ConfigForItemType.builder()
                .add(path("READ"), new Replacement(roles("ORG_READER"), roles("ORG_GUARD")))
                .build());
        service.replaceConfig(ItemType.get("DOC"), ConfigForItemType.builder()
                .add(path("READ", "signed"), new Replacement(roles("DOC_READER"), roles("DOC_GUARD")))
                .add(path("EDIT", "draft"), new Replacement(roles("DOC_EDITOR")))
                .build());

        // ORG comes first on the path, so its anyOf wins, while the guards of ORG and DOC are
        // joined.
        assertThat(service.get(List.of(ORG, DOC), ItemRoleWithoutType.READ))
                .isEqualTo(new Replacement(roles("ORG_READER"), roles("ORG_GUARD", "DOC_GUARD")));
        // With DOC alone on the path, DOC's own anyOf is used.
        assertThat(service.get(List.of(DOC), ItemRoleWithoutType.READ))
                .isEqualTo(new Replacement(roles("DOC_READER"), roles("DOC_GUARD")));
        // EDIT needs the param "draft", which DOC lacks, so no config matches.
        assertThat(service.get(List.of(ORG, DOC), ItemRoleWithoutType.get("EDIT"))).isEqualTo(Replacement.EMPTY);
    }
}
