/*
 * Turns role strings into concrete role types and defines the visitor that dispatches on them.
 * valueOf trims the input and splits on the first '@'. Text without '@' becomes a profile or
 * static role. Text with '@' becomes the profile identity role, an untyped, typed or per-item
 * role, depending on what follows the separator. Each role type reports itself through exactly one
 * Visitor method.
 */
package de.braretix.permission.business.role.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import de.braretix.permission.business.item.model.ItemId;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public interface Role
{

  char ITEM_ROLE_SEPARATOR = '@';
  char WILDCARD = '*';
  String WILDCARD_STRING = "*";

  @JsonValue
  String name();

  default boolean isUserGroupRole()
  {
    return false;
  }

  default boolean isProfileRole()
  {
    return false;
  }

  default boolean isItemRoleWithId()
  {
    return false;
  }

  @JsonCreator
  static Role valueOf(final String name)
  {
    // Blank or whitespace-only input turns into null here, and getItemRoleSeparatorIndex then
    // rejects it with IllegalArgumentException.
    final String trimmedName = StringUtils.trimToNull(name);
    final int itemRoleSeparatorIndex = getItemRoleSeparatorIndex(trimmedName);
    if (itemRoleSeparatorIndex < 0)
    {
      // With no '@', "PROFILE,..." becomes a ProfileRole and anything else goes to
      // StaticRole.create, which may return ALL or LOGGED_IN.
      if (trimmedName.startsWith(ProfileRole.PROFILE_ROLE_PREFIX))
      {
        return new ProfileRole(trimmedName);
      }
      return StaticRole.create(trimmedName);
    }
    // Checked before the generic item parsing, since the identity name also contains '@' and would
    // otherwise be parsed as an item role.
    final Optional<ProfileIdentityRole> identityRole = ProfileIdentityRole.parse(trimmedName);
    if (identityRole.isPresent())
    {
      return identityRole.get();
    }
    final ItemRoleWithoutType role = ItemRoleWithoutType.get(trimmedName.substring(0, itemRoleSeparatorIndex));
    final String typeOrId = trimmedName.substring(itemRoleSeparatorIndex + 1);
    // "READ@*" returns the untyped role. "READ@" throws. "READ@X" with no comma throws
    // UnsupportedOperationException. "READ@,X" throws IllegalArgumentException.
    switch (typeOrId)
    {
      case "":
        throw new IllegalArgumentException("@ must be followed by an item type, an item id or a star");
      case Role.WILDCARD_STRING:
        return role;
      default:
        final int comma = typeOrId.indexOf(',');
        switch (comma)
        {
          case -1:
            throw new UnsupportedOperationException("item actions not yet implemented");
          case 0:
            throw new IllegalArgumentException("@ directly followed by , is not allowed in " + trimmedName);
          default:
            break;
        }
        // Only reached when a comma follows at least one character. A plain id of "*" gives a
        // type-wide role, and any other id gives a per-item role.
        final ItemId itemId = ItemId.valueOf(typeOrId);
        if (itemId.getPlainId().equals(Role.WILDCARD_STRING))
        {
          return role.withItemType(itemId.getType());
        }
        return role.withItem(itemId);
    }
  }

  /**
   * Returns -1 when there is no '@', which valueOf treats as a non-item role. A name that starts
   * with '@' is rejected.
   */
  static int getItemRoleSeparatorIndex(final String trimmedName)
  {
    if (trimmedName == null)
    {
      throw new IllegalArgumentException("empty string supplied for nonnull method");
    }
    final int at = trimmedName.indexOf(ITEM_ROLE_SEPARATOR);
    if (at == 0)
    {
      throw new IllegalArgumentException("no role name before @ found in " + trimmedName);
    }
    return at;
  }

  void accept(Visitor visitor);

  public interface Visitor
  {
    /**
     * visitAll and visitLoggedIn take no argument because they belong to the enum constants ALL
     * and LOGGED_IN.
     */
    void visitAll();

    void visitLoggedIn();

    void visitStaticRole(StaticRole.StandardStaticRole staticRole);

    void visitProfileRole(ProfileRole profileRole);

    void visitItemRoleWithId(ItemRoleWithId itemRoleWithId);

    void visitItemRoleWithoutType(ItemRoleWithoutType itemRoleWithoutType);

    void visitItemRoleWithType(ItemRoleWithType itemRoleWithType);

    void visitProfileIdentityRole(ProfileIdentityRole profileIdentityRole);

    void visitTenantManagerRole(TenantManagerRole tenantManagerRole);
  }

}
