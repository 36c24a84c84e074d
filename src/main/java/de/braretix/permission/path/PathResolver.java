/*
 * Looks up the best single match, or all matches, for a path of elements.
 */
package de.braretix.permission.path;

import java.util.List;
import java.util.Optional;

public interface PathResolver<T, C>
{
   Optional<T> get( List<? extends PathMatchElement<C>> path );

   List<T> getAllMatches( List<? extends PathMatchElement<C>> path );
}
