/*
 * Fluent SQL text builder where each placeholder is appended together with its bound value; the
 * appendParams overloads all end in the iterator version, which writes one entry per element.
 */
package de.braretix.permission.persistence;

import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * A helper that allows to build an SQL statement with prepared statement parameters using a nice fluent API.
 */
public interface SqlBuilder extends SqlResultBuilder
{
   SqlBuilder append( String sql, Object... params );

   default SqlBuilder appendParam( final Object param )
   {
      // Pads the placeholder with spaces so it never fuses with neighbouring text.
      return append( " ? ", param );
   }

   default <T> SqlBuilder appendParams(
      final String separator,
      final Iterator<? extends T> objects,
      final BiFunction<SqlBuilder, T, SqlBuilder> perEntryOperation )
   {
      // An empty iterator appends nothing, not even a separator.
      if ( !objects.hasNext() )
      {
         return this;
      }
      SqlBuilder sb = perEntryOperation.apply( this, objects.next() );
      while ( objects.hasNext() )
      {
         // The separator goes only between entries, e.g. three params with ", " give " ? ,  ? ,  ?
         // "; each step continues from the builder returned by the previous one.
         sb = perEntryOperation.apply( sb.append( separator ), objects.next() );
      }
      return sb;
   }

   default <T> SqlBuilder appendParams(
      final String separator,
      final Iterable<? extends T> objects,
      final BiFunction<SqlBuilder, T, SqlBuilder> perEntryOperation )
   {
      return appendParams( separator, objects.iterator(), perEntryOperation );
   }

   default SqlBuilder appendParams( final String separator, final Iterator<?> params )
   {
      return appendParams( separator, params, SqlBuilder::appendParam );
   }

   default SqlBuilder appendParams( final String separator, final Stream<?> params )
   {
      return appendParams( separator, params.iterator(), SqlBuilder::appendParam );
   }

   default SqlBuilder appendParams( final String separator, final Iterable<?> params )
   {
      return appendParams( separator, params.iterator() );
   }

   default SqlBuilder appendParams( final String separator, final Object... params )
   {
      return appendParams( separator, Iterators.forArray( params ) );
   }
}
