/*
 * The single identity role for profiles, with the fixed name "IDENTITY@<profile type>,*". parse
 * recognises only that exact string. withItem maps an item id onto a ProfileRole.
 */
package de.braretix.permission.business.role.model;

import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.business.item.model.ItemType;

import java.util.Optional;

public final class ProfileIdentityRole extends AbstractRole
{

  private static final ItemType PROFILE_ITEM_TYPE = ItemType.get("PROFILE");
  private static final String IDENTITY_ROLE_NAME = "IDENTITY" + Role.ITEM_ROLE_SEPARATOR + PROFILE_ITEM_TYPE + "," + Role.WILDCARD;

  ProfileIdentityRole()
  {
    super(IDENTITY_ROLE_NAME);
  }

  @Override
  public void accept(final Role.Visitor visitor)
  {
    visitor.visitProfileIdentityRole(this);
  }

  public ProfileRole withItem(final ItemId itemId)
  {
    // The id's string form becomes the profile role name, so the ProfileRole constructor throws
    // IllegalArgumentException unless it starts with "PROFILE,".
    return new ProfileRole(itemId.asString());
  }

  public static Optional<ProfileIdentityRole> parse(final String role)
  {
    if (IDENTITY_ROLE_NAME.equals(role))
    {
      return Optional.of(new ProfileIdentityRole());
    }
    return Optional.empty();
  }

  public ItemType getItemType()
  {
    return PROFILE_ITEM_TYPE;
  }
}
