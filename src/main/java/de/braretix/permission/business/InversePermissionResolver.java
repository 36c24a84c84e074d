package de.braretix.permission.business;

import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.permission.business.role.model.SearchRole;

import java.util.Set;

/**
 * Maps each given search role to itself and to all search roles inferred from it.
 */
public interface InversePermissionResolver {
    /**
     * @param roles map element to all the possible search roles that are inferred by this role
     */
    ImmutableSetMultimap<SearchRole, SearchRole> resolveToSearchRoles(final Set<? extends SearchRole> roles);
}
