package de.braretix.permission.path;

import java.util.function.Predicate;

/**
 * Only getWord is abstract, so a lambda returning the word is a complete element whose condition
 * always allows the match.
 */
@FunctionalInterface
public interface PathElement<C>
{
   String getWord();

   /**
    * Returns whether the condition attached to the current path element allows the match. By default, the condition is
    * always true.
    *
    * @param context
    *           A context object to check.
    * @return True if the continuation is allowed.
    */
   default boolean test( final C context )
   {
      return true;
   }

   static <C> PathElement<C> create( final String word )
   {
      return () -> word;
   }

   /**
    * The predicate is not evaluated here; it runs on every test call, against the context of the
    * element being matched.
    */
   static <C> PathElement<C> create( final String word, final Predicate<? super C> predicate )
   {
      return new PathElement<>()
      {
         @Override
         public String getWord()
         {
            return word;
         }

         @Override
         public boolean test( final C context )
         {
            return predicate.test( context );
         }
      };
   }
}
