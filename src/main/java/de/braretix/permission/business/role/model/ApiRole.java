/*
 * Marks roles that may appear in API payloads. Jackson builds one by parsing the string with
 * Role.valueOf and throws IllegalArgumentException for any role that is not an ApiRole.
 */
package de.braretix.permission.business.role.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(type = "String")
public interface ApiRole extends Role
{

  @JsonCreator
  static ApiRole valueOf(final String name)
  {
    final Role role = Role.valueOf(name);
    if (role instanceof ApiRole apiRole)
    {
      return apiRole;
    }
    throw new IllegalArgumentException(name + " is not a valid ApiRole");
  }
}
