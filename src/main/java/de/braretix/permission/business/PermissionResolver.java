package de.braretix.permission.business;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.business.role.model.ApiRole;
import de.braretix.permission.business.role.model.ItemRoleWithId;
import de.braretix.permission.business.role.model.SearchRole;

import java.util.Set;

/**
 * Works in both directions between roles. Given required ApiRoles, it gives each one's
 * authorization result for one set of SearchRoles, or for several sets keyed by SearchRole. Given
 * item roles or item ids, it gives the SearchRoles those roles include or those items are visible
 * to. All results are immutable Guava collections.
 */
public interface PermissionResolver {
    /**
     * Checks, which permissions are required by role.
     * 
     * @param roles the required roles (fulfill at least one)
     * @param user  the role that we want to check
     * @return the result: each role mapped to their authorization result
     */
    public ImmutableMap<ApiRole, AuthorizationResult> resolve(Set<? extends ApiRole> roles, Set<? extends SearchRole> user);

    /**
     * Checks, which permissions are required by role.
     * 
     * @param roles the required roles (fulfill at least one)
     * @param users the roles that should be checked, each mapped to result of
     *              checking against roles
     * @return the result: each role mapped to their authorization result
     */
    public ImmutableMap<SearchRole, ImmutableMap<ApiRole, AuthorizationResult>> resolveForUsers(Set<? extends ApiRole> roles, Set<? extends SearchRole> users);

    /**
     * Maps roles to the roles they include.
     * 
     * @param allRoles the roles we want mappings for
     * @return mapping from role to allowed roles
     */
    public ImmutableSetMultimap<ItemRoleWithId, SearchRole> resolve(Set<ItemRoleWithId> allRoles);

    /**
     * Returns the roles that anyOf the given items are visible for.
     * 
     * @param items the items it should be visible for
     * @return mapping from item to allowed roles
     */
    public ImmutableSetMultimap<ItemId, SearchRole> visibility(Set<ItemId> items);
}
