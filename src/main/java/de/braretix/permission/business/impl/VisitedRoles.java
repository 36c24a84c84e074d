/*
 * Immutable linked chain of (role, item id) pairs recorded along one resolution branch. add
 * returns a new node that points at this one, so branches sharing a prefix never see each other's
 * later visits; contains walks from the node back to the shared empty root.
 */
package de.braretix.permission.business.impl;

import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.business.role.model.Role;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A linked list that keeps track of roles visited, together with
 * the item id they were visited for.
 */
final class VisitedRoles {

    /**
     * Shared root; its null role equals no role, so it never matches.
     */
    private static final VisitedRoles EMPTY = new VisitedRoles();

    private final @Nullable VisitedRoles _parent;
    private final @Nullable Role _role;
    private final @Nullable ItemId _itemId;

    private VisitedRoles() {

        _parent = null;
        _role = null;
        _itemId = null;
    }

    private VisitedRoles(final VisitedRoles parent, final Role role, final @Nullable ItemId itemId) {

        _parent = parent;
        _role = role;
        _itemId = itemId;
    }

    static VisitedRoles empty() {

        return EMPTY;
    }

    VisitedRoles add(final Role role, final @Nullable ItemId itemId) {

        return new VisitedRoles(this, role, itemId);
    }

    boolean contains(final Role role, final @Nullable ItemId itemId) {

        for (VisitedRoles current = this; current != null; current = current._parent) {

            // A match needs the same role and the same item id, where two null ids count as equal.
            if (role.equals(current._role) && Objects.equals(itemId, current._itemId)) {

                return true;
            }
        }
        return false;
    }
}
