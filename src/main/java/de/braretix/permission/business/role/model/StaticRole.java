/*
 * Roles whose names contain no '@' and do not start with "PROFILE,". create returns the enum
 * constant for "ALL" or "LOGGED_IN" and a new StandardStaticRole for any other name. Every static
 * role is both an ApiRole and a SearchRole, but only StandardStaticRole is also
 * DirectlyResolvableRole.
 */
package de.braretix.permission.business.role.model;

import com.google.common.collect.ImmutableMap;

import java.util.stream.Stream;

public interface StaticRole extends ApiRole, SearchRole
{
  static StaticRole create(final String name)
  {
    // The lookup uses the exact enum name, so "all" becomes a StandardStaticRole rather than ALL.
    final PredefinedStaticRole predefinedRole = PredefinedStaticRole.MAP_BY_NAME.get(name);
    return predefinedRole != null ? predefinedRole : new StandardStaticRole(name);
  }

  enum PredefinedStaticRole implements StaticRole
  {
    ALL
        {
          @Override
          public void accept(final Role.Visitor visitor)
          {
            visitor.visitAll();
          }

          @Override
          public void accept(final SearchRole.Visitor visitor)
          {
            visitor.visitAll();
          }
        },
    LOGGED_IN
        {
          @Override
          public void accept(final Role.Visitor visitor)
          {
            visitor.visitLoggedIn();
          }

          @Override
          public void accept(final SearchRole.Visitor visitor)
          {
            visitor.visitLoggedIn();
          }
        };

    /**
     * Keyed by Enum::name, which also serves as Role.name() for these constants, so parsing and
     * serialising the constants use the same strings.
     */
    private static final ImmutableMap<String, PredefinedStaticRole> MAP_BY_NAME = Stream.of(PredefinedStaticRole.values())
        .collect(ImmutableMap.toImmutableMap(Enum::name, s -> s));
  }

  /**
   * Its private constructor means new instances come only from StaticRole.create, so names that
   * match the predefined roles never reach it.
   */
  final class StandardStaticRole extends AbstractRole implements StaticRole, DirectlyResolvableRole
  {
    private static final String USER_GROUP_PREFIX = "USER_GROUP,";

    private StandardStaticRole(final String name)
    {
      super(name);
    }

    @Override
    public void accept(final Role.Visitor visitor)
    {
      visitor.visitStaticRole(this);
    }

    @Override
    public void accept(final SearchRole.Visitor visitor)
    {
      visitor.visitStaticRole(this);
    }

    /**
     * For example, "USER_GROUP,7" returns true, while "USER_GROUP" without the comma returns
     * false.
     */
    @Override
    public boolean isUserGroupRole()
    {
      return name().startsWith(StandardStaticRole.USER_GROUP_PREFIX);
    }
  }
}
