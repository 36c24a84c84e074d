/*
 * Maps the current ResultSet row to a value; map and entryMapper compose mappers that read the
 * same row without advancing it.
 */
package de.braretix.permission.persistence;

import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.function.Function;

@FunctionalInterface
public interface RowMapper<T>
{
   T mapRow( ResultSet rs ) throws SQLException;

   default <R> RowMapper<R> map( final Function<T, R> f )
   {
      return rs -> f.apply( mapRow( rs ) );
   }

   static <K, V> RowMapper<Map.Entry<K, V>> entryMapper(
      final RowMapper<K> keyRowMapper,
      final RowMapper<V> valueRowMapper )
   {
      return rs -> Maps.immutableEntry( keyRowMapper.mapRow( rs ), valueRowMapper.mapRow( rs ) );
   }

   static RowMapper<String> stringCol( final String column )
   {
      return rs -> rs.getString( column );
   }

   static RowMapper<Long> longCol( final String column )
   {
      // JDBC getLong returns 0 for SQL NULL, so a null column becomes 0 rather than null.
      return rs -> rs.getLong( column );
   }
}
