/*
 * Turns executed SQL results into values: query and forEachRow hand rows to Spring callbacks, and
 * the defaults build on forEachRow to collect mapped rows into Guava immutable collections.
 */
package de.braretix.permission.persistence;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collector;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;

public interface SqlResultBuilder
{
   <R> @Nullable R query(ResultSetExtractor<R> rse);

   void forEachRow(RowCallbackHandler rse);

   int update();

   default <T, A, R> R collect(final RowMapper<T> rowMapper, final Collector<T, A, R> collector)
   {
      // The collector is driven by hand because rows arrive through a callback: one container from
      // the supplier, one accumulate call per row, then the finisher; no combiner is used.
      final A result = collector.supplier().get();
      final BiConsumer<A, T> accumulator = collector.accumulator();
      forEachRow(rs -> accumulator.accept(result, rowMapper.mapRow(rs)));
      return collector.finisher().apply(result);
   }

   default <T> ImmutableSet<T> set(final RowMapper<T> rowMapper)
   {
      // Guava immutable collectors reject null elements, so a mapper yielding null, such as
      // stringCol on SQL NULL, throws NullPointerException; duplicate rows collapse here.
      return collect(rowMapper, ImmutableSet.toImmutableSet());
   }

   default <T> ImmutableList<T> list(final RowMapper<T> rowMapper)
   {
      return collect(rowMapper, ImmutableList.toImmutableList());
   }

   default <K, V> ImmutableMap<K, V> map(final RowMapper<Map.Entry<K, V>> rowMapper)
   {
      // Duplicate keys make toImmutableMap throw IllegalArgumentException.
      return collect(rowMapper, ImmutableMap.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
   }

   default <K, V> ImmutableMap<K, V> map(final RowMapper<K> keyRowMapper, final RowMapper<V> valueRowMapper)
   {
      return map(RowMapper.entryMapper(keyRowMapper, valueRowMapper));
   }

   default <K, V> ImmutableSetMultimap<K, V> setMultimap(final RowMapper<Map.Entry<K, V>> rowMapper)
   {
      // Duplicate key-value pairs collapse; listMultimap below keeps them.
      return collect(rowMapper, ImmutableSetMultimap.toImmutableSetMultimap(Map.Entry::getKey, Map.Entry::getValue));
   }

   default <K, V> ImmutableSetMultimap<K, V> setMultimap(
      final RowMapper<K> keyRowMapper,
      final RowMapper<V> valueRowMapper)
   {
      return setMultimap(RowMapper.entryMapper(keyRowMapper, valueRowMapper));
   }

   default <K, V> ImmutableListMultimap<K, V> listMultimap(final RowMapper<Map.Entry<K, V>> rowMapper)
   {
      return collect(rowMapper,
         ImmutableListMultimap.toImmutableListMultimap(Map.Entry::getKey, Map.Entry::getValue));
   }

   default <K, V> ImmutableListMultimap<K, V> listMultimap(
      final RowMapper<K> keyRowMapper,
      final RowMapper<V> valueRowMapper)
   {
      return listMultimap(RowMapper.entryMapper(keyRowMapper, valueRowMapper));
   }

   default <T> @Nullable T singleObject(final RowMapper<T> rowMapper)
   {
      // All rows are read; the first is returned and any further rows are ignored, with null only
      // for an empty result.
      final ImmutableList<T> resultList = list(rowMapper);
      return resultList.isEmpty() ? null : resultList.get(0);
   }
}
