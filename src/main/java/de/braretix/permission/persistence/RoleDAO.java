package de.braretix.permission.persistence;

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
 * Replacements are stored as a table of role, replacing role and flag.
 * getInverseAllowedReplacements is keyed in the opposite direction to that table.
 */
public interface RoleDAO
{
   /**
    * Stores the given role replacements in the repository.
    *
    * @param replacements
    *           The role replacements to store.
    */
   void storeRoleReplacements( Table<? extends DirectlyResolvableRole, Role, Boolean> replacements );

   /**
    * Replaces the stored replacements of the given roles.
    *
    * @param replacements
    *           The replacements per role.
    */
   void replaceRoleReplacements( Map<? extends DirectlyResolvableRole, Replacement> replacements );

   /**
    * Returns an immutable map keyed by the given roles. The same applies to
    * getNonProfileReplacements.
    */
   ImmutableMap<DirectlyResolvableRole, Replacement> getReplacements( Set<? extends DirectlyResolvableRole> roles );

   ImmutableMap<DirectlyResolvableRole, Replacement> getNonProfileReplacements(
      Set<? extends DirectlyResolvableRole> role );

   /**
    * Inverse direction: each key is a Role from the argument, and its values are directly
    * resolvable roles.
    */
   ImmutableSetMultimap<Role, DirectlyResolvableRole> getInverseAllowedReplacements( Set<? extends Role> roles );

   ImmutableSet<DirectlyResolvableRole> filterRolesForProfiles(
      Set<? extends DirectlyResolvableRole> roles,
      Set<ProfileRole> profiles );
}
