/*
 * A role bound to one concrete item. Its name is the path-resolvable role's name, then "@", then
 * the item id string. Callers go through create, which can hand back a TenantManagerRole instead.
 * The package-private constructor only checks that the role's item type matches the id's type.
 */
package de.braretix.permission.business.role.model;

import com.google.common.base.Preconditions;

import de.braretix.permission.business.item.model.ItemId;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(
        value = "CT_CONSTRUCTOR_THROW",
        justification = "Constructor only validates. Real object is created in static create method.")
public class ItemRoleWithId extends AbstractRole implements DirectlyResolvableRole {

    private final ItemRoleWithType _itemRoleWithType;
    private final ItemId           _itemId;

    ItemRoleWithId(final ItemRoleWithType itemRoleWithType, final ItemId itemId) {
        // The name must be built before the type check because the super call has to come first.
        // For example, a role path name "X" with item id string "abc" gives the name "X@abc".
        super(itemRoleWithType.withoutType().getPathResolvableName() + "@" + itemId.asString());
        // A mismatch between the role's item type and the id's type throws
        // IllegalArgumentException, so no instance with inconsistent types is returned.
        Preconditions.checkArgument(itemRoleWithType.getItemType().equals(itemId.getType()));
        _itemRoleWithType = itemRoleWithType;
        _itemId = itemId;
    }

    public static ItemRoleWithId create(final ItemRoleWithType itemRoleWithType, final ItemId itemId) {
        // For tenant-manager combinations, the specialised subclass is returned, so callers must
        // not assume the exact runtime class.
        if (TenantManagerRole.isTenantManagerRole(itemRoleWithType.withoutType(), itemId)) {
            return new TenantManagerRole(itemId);
        }
        return new ItemRoleWithId(itemRoleWithType, itemId);
    }

    @Override
    public void accept(final Visitor visitor) {
        visitor.visitItemRoleWithId(this);
    }

    public ItemId getItemId() {
        return _itemId;
    }

    public ItemRoleWithType withoutId() {
        return _itemRoleWithType;
    }

    public PathResolvableRole withoutType() {
        return _itemRoleWithType.withoutType();
    }

    /**
     * RoleServiceImpl relies on this being true to accept any replacement role for item roles with
     * ids.
     */
    @Override
    public boolean isItemRoleWithId() {
        return true;
    }

}
