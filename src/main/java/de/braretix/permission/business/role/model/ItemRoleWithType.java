/*
 * An item role restricted to one item type but to no particular item. It keeps both its untyped
 * role and the type, and turns into a per-item role through withItem.
 */
package de.braretix.permission.business.role.model;

import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.business.item.model.ItemType;

public final class ItemRoleWithType extends AbstractRole
{
  private final ItemRoleWithoutType _itemRoleWithoutType;
  private final ItemType _itemType;

  private ItemRoleWithType(final ItemRoleWithoutType itemRoleWithoutType, final ItemType itemType)
  {
    super(name(itemRoleWithoutType, itemType));
    _itemRoleWithoutType = itemRoleWithoutType;
    _itemType = itemType;
  }

  private static String name(final ItemRoleWithoutType itemRoleWithoutType, final ItemType itemType)
  {
    // The name is built from the untyped role's bare name, so it carries no "@*". If the type's
    // string form is "DOC", READ gives "READ@DOC,*".
    return itemRoleWithoutType.getPathResolvableName() + Role.ITEM_ROLE_SEPARATOR + itemType.asString() + "," + Role.WILDCARD;
  }

  @Override
  public void accept(final Role.Visitor visitor)
  {
    visitor.visitItemRoleWithType(this);
  }

  public ItemRoleWithId withItem(final ItemId itemId)
  {
    return ItemRoleWithId.create(this, itemId);
  }

  /**
   * Returns a new instance on every call. Because equality is by name, separate instances with the
   * same role and type still compare equal.
   */
  static ItemRoleWithType get(final ItemRoleWithoutType itemRoleWithoutType, final ItemType itemType)
  {
    return new ItemRoleWithType(itemRoleWithoutType, itemType);
  }

  public ItemRoleWithoutType withoutType()
  {
    return _itemRoleWithoutType;
  }

  public ItemType getItemType()
  {
    return _itemType;
  }
}
