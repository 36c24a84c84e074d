/*
 * A role named "PROFILE,<id>". It can be used both in API payloads and in searches, and it
 * dispatches to the profile method on both visitor types.
 */
package de.braretix.permission.business.role.model;

public final class ProfileRole extends AbstractRole implements ApiRole, SearchRole
{
  static final String PROFILE_ROLE_PREFIX = "PROFILE,";

  public ProfileRole(final long id)
  {
    // For example, new ProfileRole(42) has the name "PROFILE,42".
    this(PROFILE_ROLE_PREFIX + id);
  }

  ProfileRole(final String name)
  {
    // Java requires super to run first, so the prefix check comes after the name is stored. A null
    // name throws at startsWith.
    super(name);
    if (!name.startsWith(PROFILE_ROLE_PREFIX))
    {
      throw new IllegalArgumentException("it is no allowed to create a profile role which is not prefixed by " + PROFILE_ROLE_PREFIX);
    }
  }

  @Override
  public void accept(final SearchRole.Visitor visitor)
  {
    visitor.visitProfileRole(this);
  }

  @Override
  public void accept(final Role.Visitor visitor)
  {
    visitor.visitProfileRole(this);
  }

  @Override
  public boolean isProfileRole()
  {
    return true;
  }
}
