/*
 * An item role that covers items of every type. Its bare name is stored apart from its full name,
 * and it can be narrowed to one type or to one item.
 */
package de.braretix.permission.business.role.model;

import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.business.item.model.ItemType;

public final class ItemRoleWithoutType extends AbstractRole implements PathResolvableRole
{

  /**
   * These constants are not the only instances: get creates a new object each time, and comparison
   * works through name equality.
   */
  public static final ItemRoleWithoutType READ = get("READ");
  public static final ItemRoleWithoutType MANAGER = get("MANAGER");

  private final String _roleName;

  private ItemRoleWithoutType(final String name)
  {
    // For example, get("READ") has name "READ@*" while getPathResolvableName returns "READ".
    super(name + Role.ITEM_ROLE_SEPARATOR + Role.WILDCARD);
    _roleName = name;
  }

  public ItemRoleWithId withItem(final ItemId itemId)
  {
    // Goes through the typed role, so the result is built from this role plus the id's type.
    return withItemType(itemId.getType()).withItem(itemId);
  }

  public ItemRoleWithType withItemType(final ItemType itemType)
  {
    return ItemRoleWithType.get(this, itemType);
  }

  @Override
  public String getPathResolvableName()
  {
    return _roleName;
  }

  @Override
  public void accept(final Role.Visitor visitor)
  {
    visitor.visitItemRoleWithoutType(this);
  }

  public static ItemRoleWithoutType get(final String name)
  {
    return new ItemRoleWithoutType(name);
  }
}
