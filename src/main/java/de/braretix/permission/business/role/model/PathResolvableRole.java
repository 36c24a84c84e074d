/*
 * Roles that provide a second name apart from name().
 */
package de.braretix.permission.business.role.model;

public interface PathResolvableRole extends Role
{
  String getPathResolvableName();
}
