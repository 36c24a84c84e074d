package de.braretix.permission.business.role.model;

/**
 * Roles that can be resolved directly, such as {@link ItemRoleWithId}s and {@link StaticRole.StandardStaticRole}s.
 */
public interface DirectlyResolvableRole extends ApiRole
{

}
