/*
 * A per-item MANAGER role on the TENANT type. It overrides accept on both visitor types so that it
 * reaches its own tenant-manager visit method.
 */
package de.braretix.permission.business.role.model;

import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.business.item.model.ItemType;

public class TenantManagerRole extends ItemRoleWithId implements SearchRole
{

  public static final ItemType TENANT_TYPE = ItemType.get("TENANT");

  public TenantManagerRole(final ItemId id)
  {
    // Builds the type-wide role "MANAGER@TENANT,*" and hands it, together with the id, to the
    // ItemRoleWithId constructor.
    super(ItemRoleWithType.get(ItemRoleWithoutType.MANAGER, TENANT_TYPE), id);
  }

  @Override
  public void accept(final SearchRole.Visitor visitor)
  {
    visitor.visitTenantManager(this);
  }

  @Override
  public void accept(final Role.Visitor visitor)
  {
    visitor.visitTenantManagerRole(this);
  }

  public static boolean isTenantManagerRole(final ItemRoleWithoutType roleWithoutType, final ItemId itemId)
  {
    // Relies on name-based equality, so an untyped role from ItemRoleWithoutType.get("MANAGER")
    // also matches MANAGER.
    return itemId.getType().equals(TENANT_TYPE) && roleWithoutType.equals(ItemRoleWithoutType.MANAGER);
  }
}
