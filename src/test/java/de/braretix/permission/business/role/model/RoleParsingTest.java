/*
 * Checks Role.valueOf and the narrower ApiRole.valueOf, SearchRole.valueOf and ItemId.valueOf. It
 * covers which class a name parses into, that toString gives the name back, and which malformed
 * names are refused with which exception. A name is either a plain word or WORD@TYPE,id, where the
 * id may be * or may itself contain commas.
 */
package de.braretix.permission.business.role.model;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.business.item.model.ItemType;

import org.junit.jupiter.api.Test;

class RoleParsingTest {

    @Test
    void namesParseIntoTheirKindOfRoleAndBack() {
        assertThat(Role.valueOf("ALL")).isSameAs(StaticRole.PredefinedStaticRole.ALL);
        // Surrounding spaces are trimmed before parsing.
        assertThat(Role.valueOf(" EDITOR ")).isInstanceOf(StaticRole.StandardStaticRole.class).hasToString("EDITOR");
        assertThat(Role.valueOf("USER_GROUP,5").isUserGroupRole()).isTrue();
        assertThat(Role.valueOf("PROFILE,1")).isEqualTo(new ProfileRole(1));
        assertThat(Role.valueOf("IDENTITY@PROFILE,*")).isInstanceOf(ProfileIdentityRole.class);
        // "READ@*" parses to a value equal to the constant ItemRoleWithoutType.READ.
        assertThat(Role.valueOf("READ@*")).isEqualTo(ItemRoleWithoutType.READ);

        final Role typed = Role.valueOf("READ@TASK,*");
        assertThat(typed).isInstanceOf(ItemRoleWithType.class).hasToString("READ@TASK,*");
        assertThat(((ItemRoleWithType) typed).getItemType()).isEqualTo(ItemType.get("TASK"));

        final Role withId = Role.valueOf("READ@TASK,a,b");
        assertThat(withId).isExactlyInstanceOf(ItemRoleWithId.class).hasToString("READ@TASK,a,b");
        // Only the first comma separates type from id, so "READ@TASK,a,b" has the plain id "a,b".
        assertThat(((ItemRoleWithId) withId).getItemId().getPlainId()).isEqualTo("a,b");
        assertThat(withId.isItemRoleWithId()).isTrue();

        // MANAGER on a TENANT item gets its own class, both when parsed and when built with
        // withItem. On any other type it stays a plain ItemRoleWithId.
        assertThat(Role.valueOf("MANAGER@TENANT,1")).isInstanceOf(TenantManagerRole.class);
        assertThat(Role.valueOf("MANAGER@PROJECT,1")).isExactlyInstanceOf(ItemRoleWithId.class);
        assertThat(ItemRoleWithoutType.MANAGER.withItem(ItemId.valueOf("TENANT,2"))).isInstanceOf(TenantManagerRole.class);
    }

    @Test
    void apiAndSearchRolesRefuseOtherKinds() {
        // ApiRole accepts a concrete item role but not READ@*; SearchRole accepts a tenant manager
        // role but not an item role with an id.
        assertThat(ApiRole.valueOf("READ@TASK,1")).isInstanceOf(ItemRoleWithId.class);
        assertThat(SearchRole.valueOf("MANAGER@TENANT,1")).isInstanceOf(TenantManagerRole.class);
        assertThatThrownBy(() -> ApiRole.valueOf("READ@*")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> SearchRole.valueOf("READ@TASK,1")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void malformedNamesAreRefused() {
        assertThatThrownBy(() -> Role.valueOf(" ")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> Role.valueOf("@TASK,1")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> Role.valueOf("READ@")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> Role.valueOf("READ@,1")).isInstanceOf(IllegalArgumentException.class);
        // "READ@TASK" with no comma is refused with UnsupportedOperationException, unlike the
        // other malformed forms.
        assertThatThrownBy(() -> Role.valueOf("READ@TASK")).isInstanceOf(UnsupportedOperationException.class);
        // An id that is blank after the comma is refused.
        assertThatThrownBy(() -> Role.valueOf("READ@TASK, ")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> ItemId.valueOf("TASK")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> ItemId.valueOf(",1")).isInstanceOf(IllegalArgumentException.class);
        // A null id is refused with IllegalArgumentException as well.
        assertThatThrownBy(() -> ItemId.valueOf(null)).isInstanceOf(IllegalArgumentException.class);
    }
}
