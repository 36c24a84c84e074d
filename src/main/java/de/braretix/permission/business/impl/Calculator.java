package de.braretix.permission.business.impl;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Batches lookups. Each {@link Operation} queues the keys it is called with, and {@link #run()}
 * loads all queued keys of an operation with one loader call per round, hands every consumer its
 * key's value, and goes on while the consumers queue more calls. A key is loaded at most once per
 * calculator.
 */
abstract class Calculator {

    private final List<Operation<?, ?>> _operations = new ArrayList<>();

    /**
     * A key the loaded map lacks gets null.
     */
    <K, V> Operation<K, V> forMap(final Function<Set<K>, ? extends Map<K, V>> loader) {

        return new Operation<>(loader);
    }

    <K, V> Operation<K, Set<V>> forSetMultimap(final Function<Set<K>, ? extends SetMultimap<K, V>> loader) {

        return new Operation<>(keys -> Maps.toMap(keys, loader.apply(keys)::get));
    }

    <K, V> Operation<K, List<V>> forListMultimap(final Function<Set<K>, ? extends ListMultimap<K, V>> loader) {

        return new Operation<>(keys -> Maps.toMap(keys, loader.apply(keys)::get));
    }

    /**
     * Runs rounds until no operation has a queued call.
     */
    void run() {

        boolean called = true;
        while (called) {
            called = false;
            for (final Operation<?, ?> operation : _operations) {
                called |= operation.runRound();
            }
        }
    }

    final class Operation<K, V> {

        private final Function<Set<K>, ? extends Map<K, V>> _loader;
        private final Map<K, @Nullable V> _loaded = new HashMap<>();
        private Map<K, List<Consumer<? super V>>> _queued = new LinkedHashMap<>();

        private Operation(final Function<Set<K>, ? extends Map<K, V>> loader) {

            _loader = loader;
            _operations.add(this);
        }

        /**
         * Queues the key; the consumer gets its value during {@link Calculator#run()}.
         */
        void call(final K key, final Consumer<? super V> consumer) {

            _queued.computeIfAbsent(key, k -> new ArrayList<>()).add(consumer);
        }

        private boolean runRound() {

            if (_queued.isEmpty()) {
                return false;
            }
            final Map<K, List<Consumer<? super V>>> queued = _queued;
            _queued = new LinkedHashMap<>();

            final Set<K> missing = new HashSet<>(queued.keySet());
            missing.removeAll(_loaded.keySet());
            if (!missing.isEmpty()) {
                final Map<K, V> values = _loader.apply(missing);
                missing.forEach(key -> _loaded.put(key, values.get(key)));
            }
            queued.forEach((key, consumers) -> consumers.forEach(consumer -> consumer.accept(_loaded.get(key))));
            return true;
        }
    }
}
