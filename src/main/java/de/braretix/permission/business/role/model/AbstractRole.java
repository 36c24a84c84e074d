/*
 * Base class that holds a role's name and returns it from name(), which is the JSON value, and
 * from toString. Equality combines the concrete class and the name.
 */
package de.braretix.permission.business.role.model;

import java.util.Objects;

abstract class AbstractRole implements Role
{
  private final String _name;

  AbstractRole(final String name)
  {
    _name = name;
  }

  @Override
  public final String name()
  {
    return _name;
  }

  @Override
  public final String toString()
  {
    return _name;
  }

  @Override
  public int hashCode()
  {
    // Mixes in the class name so the hash agrees with equals, which also requires the same runtime
    // class.
    return getClass().getName().hashCode() ^ _name.hashCode();
  }

  @SuppressWarnings("PMD.CompareObjectsWithEquals")
  @Override
  public boolean equals(final Object obj)
  {
    // Roles of different classes are never equal, even when their names match.
    return this == obj
           || (obj != null
               && getClass().equals(obj.getClass())
               && Objects.equals(_name, ((AbstractRole) obj)._name));
  }
}
