package de.braretix.permission.persistence;

import java.util.function.Function;

public interface DAOSupport
{
   /**
    * Creates a {@link SqlBuilder} without any SQL statement in it.
    *
    * @return a {@link SqlBuilder}.
    */
   SqlBuilder prep();

   /**
    * Both overloads start from an empty builder obtained from prep() and append the SQL, the
    * second one together with its parameters.
    */
   default SqlBuilder prep( final String sql )
   {
      return prep().append( sql );
   }

   default SqlBuilder prep( final String sql, final Object... params )
   {
      return prep().append( sql, params );
   }

   <T> int[] batchUpdate(
      String sql,
      Iterable<? extends T> items,
      Iterable<? extends Function<? super T, ?>> getters );
}
