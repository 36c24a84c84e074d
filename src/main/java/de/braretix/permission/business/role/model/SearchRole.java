/*
 * Roles allowed in searches. Jackson parses any role and throws IllegalArgumentException for those
 * that are not SearchRole. Its own Visitor covers only this subset: ALL, LOGGED_IN, standard
 * static, profile and tenant manager roles.
 */
package de.braretix.permission.business.role.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(type = "String")
public interface SearchRole extends Role
{

  @JsonCreator
  static SearchRole valueOf(final String name)
  {
    final Role role = Role.valueOf(name);
    if (role instanceof SearchRole searchRole)
    {
      return searchRole;
    }
    throw new IllegalArgumentException(name + " is not a valid SearchRole");
  }

  void accept(Visitor visitor);

  interface Visitor
  {
    void visitAll();

    void visitLoggedIn();

    void visitStaticRole(StaticRole.StandardStaticRole staticRole);

    void visitProfileRole(ProfileRole profileRole);

    void visitTenantManager(TenantManagerRole tenantManagerRole);
  }
}
