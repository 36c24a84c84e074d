/*
 * Declares how role replacements are stored, overwritten and queried. Every map and table key is
 * restricted to DirectlyResolvableRole, while replacement values may be any Role. Writes come in
 * two forms: a table of added pairs with Boolean cells, or a map of whole Replacement entries that
 * replaces existing ones. Reads filter by a given set of roles. Results are Guava immutable
 * collections, so callers cannot change them.
 */
package de.braretix.permission.business.role;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Table;

import de.braretix.permission.business.config.model.Replacement;
import de.braretix.permission.business.role.model.DirectlyResolvableRole;
import de.braretix.permission.business.role.model.ProfileRole;
import de.braretix.permission.business.role.model.Role;

import java.util.Map;
import java.util.Set;

/**
 * Stores, receives role replacements and validates roles.
 * A role replacement is a mapping of Role to a set of Roles that qualify like the original role.
 */
public interface RoleService
{
  /**
   * Rows are the replaced roles, columns are the candidate replacement roles, and each cell holds
   * a Boolean flag for that pair.
   */
  void storeRoleReplacements(Table<? extends DirectlyResolvableRole, Role, Boolean> addedReplacements);

  void replaceRoleReplacements(Map<? extends DirectlyResolvableRole, Replacement> replacements);

  ImmutableMap<DirectlyResolvableRole, Replacement> getReplacements(Set<? extends DirectlyResolvableRole> roles);

  /**
   * Takes the same input as getReplacements, but its name marks it as the variant that leaves out
   * profile-related entries.
   */
  ImmutableMap<DirectlyResolvableRole, Replacement> getNonProfileReplacements(Set<? extends DirectlyResolvableRole> roles);

  /**
   * Keys the result by replacement role, with the roles each one may stand in for as values; one
   * role can map to several.
   */
  ImmutableSetMultimap<Role, DirectlyResolvableRole> getInverseAllowedReplacements(Set<? extends Role> replacements);

  /**
   * Given roles and profile roles, returns a subset of rolesToResolve as an immutable set.
   */
  ImmutableSet<DirectlyResolvableRole> filterRolesForProfiles(Set<? extends DirectlyResolvableRole> rolesToResolve, Set<ProfileRole> profileRoles);
}
