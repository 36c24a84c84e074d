/*
 * Stores objects under word patterns and returns the stored objects whose pattern matches a whole
 * lookup path. add builds a fresh chain of automaton states from one shared start state, with "*"
 * an edge taken for any word and "**" a skippable self-looping state; the chain's last state holds
 * the object and a sequence number. Lookup advances a set of live states per element, testing each
 * entered state's condition with that element's context, and keeps the states holding objects.
 */
package de.braretix.permission.path;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Streams;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.Nullable;

/**
 * A path matcher allows to store paths with arbitrary objects {@code T} at them and match them later with sequences
 * that match the base path. This implementation follows the model of the NFA (non-deterministic finite automaton) for
 * implementing the path match.
 *
 * @param <T>
 *           The type of objects to manage by this class.
 */
public class PathMatcher<T, C> implements PathResolver<T, C>
{
   public static final String ANY = "*";
   public static final String ANYANY = "**";
   /**
    * Empty words neither create states when adding nor consume anything when matching.
    */
   public static final String EPSILON = "";

   /**
    * The states are ordered by the {@code pathNum}.
    */
   private static final Comparator<PathMatcher<?, ?>.NFAState> NFA_COMPARATOR =
      Comparator.comparingInt( s -> s.getPathNum() );

   /**
    * Root of every stored path; its condition always passes, so the initial closure always
    * contains it.
    */
   private final NFAState _start = new NFAState( context -> true );

   private int _idCount = 0;
   /**
    * Incremented per setObject, so path numbers start at 1 in insertion order.
    */
   private int _pathCount = 0;

   private NFAState addWordState( final NFAState last, final PathElement<C> w )
   {
      // Tested later with the context of the lookup element that enters this state.
      final NFAState next = new NFAState( w::test );
      last.addNextState( w.getWord(), next );
      return next;
   }

   private NFAState addAnyAnyState( final NFAState last )
   {
      // The epsilon edge lets "**" match zero elements and the ANY self-loop any number, e.g. [**,
      // a] matches [a] and [x, y, a].
      final NFAState next = new NFAState( context -> true );
      last.addNextState( EPSILON, next );
      next.addNextState( ANY, next );
      return next;
   }

   public void add( final List<? extends PathElement<C>> path, final T obj )
   {
      NFAState currentState = _start;

      for ( final PathElement<C> w : prepareList( path ) )
      {
         switch ( w.getWord() )
         {
            case EPSILON:
               // no-op
               break;
            case ANYANY:
               currentState = addAnyAnyState( currentState );
               break;
            // "*" becomes an edge labelled "*", which collectNextState follows for every word.
            case ANY:
            default:
               currentState = addWordState( currentState, w );
               break;
         }
      }

      // Every non-empty element made a fresh state, so this throws IllegalStateException only for
      // a second path that is empty or all EPSILON, ending at the start state.
      currentState.setObject( obj );
   }

   /**
    * Override this method if you want to alter the order of the path elements.
    */
   protected <X> List<X> prepareList( final List<X> path )
   {
      return path;
   }

   @Override
   public Optional<T> get( final List<? extends PathMatchElement<C>> path )
   {
      final Iterable<NFAState> unordered = allUnorderedMatches( path );

      // The highest path number is the latest added match, e.g. after add([**], A) and add([a],
      // B), get([a]) returns B while getAllMatches gives [A, B].
      final Optional<NFAState> state = StreamSupport.stream( unordered.spliterator(), false ).max( NFA_COMPARATOR );

      return state.map( NFAState::getObject );
   }

   @Override
   public List<T> getAllMatches( final List<? extends PathMatchElement<C>> path )
   {
      return Streams.stream( allUnorderedMatches( path ) )
         .sorted( NFA_COMPARATOR )
         .map( NFAState::getObject )
         .collect( ImmutableList.toImmutableList() );
   }

   private Iterable<NFAState> allUnorderedMatches( final List<? extends PathMatchElement<C>> path )
   {
      NFAStateSet currentState = new NFAStateSet();
      for ( final PathMatchElement<C> w : prepareList( path ) )
      {
         if ( !w.getWord().equals( EPSILON ) )
         {
            // An empty set stays empty, so later elements cannot revive a failed match.
            currentState = currentState.nextStateSet( w );
         }
      }

      // Only states holding an object count as matches.
      return Iterables.filter( currentState.getStates(), NFAState::isEndState );
   }

   private class NFAStateSet
   {
      private final HashSet<NFAState> _states;

      private NFAStateSet( final HashSet<NFAState> states )
      {
         _states = states;
      }

      NFAStateSet()
      {
         this( new HashSet<>() );

         // Built with a null context; epsilon edges lead only to "**" states, whose conditions
         // always pass, so no predicate sees this null.
         _start.collectEpsilon( _states, null );
      }

      NFAStateSet nextStateSet( final PathMatchElement<C> w )
      {
         final HashSet<NFAState> result = new HashSet<>();
         for ( final NFAState s : _states )
         {
            s.collectNextState( w, result );
         }
         return new NFAStateSet( result );
      }

      Set<NFAState> getStates()
      {
         return _states;
      }

      @Override
      public String toString()
      {
         return _states.toString();
      }
   }

   private final class NFAState
   {
      private final int _id;
      private final Predicate<C> _condition;

      private @Nullable T _object = null;
      private int _pathNum = 0;

      private final Multimap<String, NFAState> _nextState = HashMultimap.create();

      NFAState( final Predicate<C> condition )
      {
         this._id = _idCount++;
         this._condition = condition;
      }

      void addNextState( final String w, final NFAState s )
      {
         _nextState.put( w, s );
      }

      void collectEpsilon( final HashSet<NFAState> nextStates, final @Nullable C context )
      {
         // The condition is tested before insertion, so a failing state is neither kept nor
         // expanded, and a state already collected is not expanded again.
         if ( _condition.test( context ) && nextStates.add( this ) )
         {
            for ( final NFAState s : _nextState.get( EPSILON ) )
            {
               s.collectEpsilon( nextStates, context );
            }
         }
      }

      void collectNextState( final PathMatchElement<C> w, final HashSet<NFAState> nextStates )
      {
         // Exact-word and "*" edges are both followed, each target then taking its epsilon closure
         // under this element's context.
         for ( final NFAState s : Iterables.concat( _nextState.get( w.getWord() ), _nextState.get( ANY ) ) )
         {
            s.collectEpsilon( nextStates, w.getContext() );
         }
      }

      T getObject()
      {
         return Preconditions.checkNotNull( _object );
      }

      void setObject( final T object )
      {
         if ( null == this._object && _pathNum == 0 )
         {
            this._object = object;
            this._pathNum = ++_pathCount;
         }
         else
         {
            throw new IllegalStateException();
         }
      }

      int getPathNum()
      {
         return _pathNum;
      }

      @Override
      public String toString()
      {
         final StringBuilder sb = new StringBuilder().append( _id + "[" + _condition + "](" );
         String comma1 = "";
         for ( final Map.Entry<String, Collection<NFAState>> e : _nextState.asMap().entrySet() )
         {
            sb.append( comma1 ).append( e.getKey() + "->{" );
            comma1 = ", ";
            String comma2 = "";
            for ( final NFAState s : e.getValue() )
            {
               sb.append( comma2 ).append( s._id + "[" + s._condition + "]" );
               comma2 = " ";
            }
            sb.append( "}" );
         }
         return sb.append( ")" ).toString();
      }

      boolean isEndState()
      {
         return this._object != null;
      }
   }

   public static class ReversedPathMatcher<T, C> extends PathMatcher<T, C>
   {
      @Override
      protected <X> List<X> prepareList( final List<X> path )
      {
         // Lists.reverse gives a reversed view, so stored and queried paths are both walked from
         // last element to first.
         return Lists.reverse( path );
      }
   }
}
