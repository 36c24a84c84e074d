/*
 * Pairs one word of a lookup path with a context object that the stored path's conditions are
 * tested against; PathMatcher reads both through the package-private getters. Equality and hashing
 * cover the word, the context and the exact runtime class.
 */
package de.braretix.permission.path;

import java.util.Arrays;
import java.util.Objects;

public final class PathMatchElement<C>
{
   private final C _context;
   private final String _word;

   public PathMatchElement( final String word, final C context )
   {
      _word = word;
      _context = context;
   }

   String getWord()
   {
      return _word;
   }

   C getContext()
   {
      return _context;
   }

   @Override
   public String toString()
   {
      return _word + "[" + _context + "]";
   }

   @Override
   public int hashCode()
   {
      return getClass().getName().hashCode() ^ Arrays.hashCode( new Object[] { _word, _context } );
   }

   @Override
   public boolean equals( final Object obj )
   {
      return this == obj ||
         obj != null &&
         getClass().equals( obj.getClass() ) &&
         Objects.equals( _word, ((PathMatchElement<?>)obj)._word ) &&
         Objects.equals( _context, ((PathMatchElement<?>)obj)._context );
   }
}
