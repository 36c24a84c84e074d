/*
 * Holds the permission config of one item type as two immutable maps keyed by PermissionPath:
 * any-of replacements and all-of guards. Each map is turned into a reversed PathMatcher on first
 * request and then cached, so an instance is built once through Builder and then shared. Equality
 * compares entries in insertion order, which lets ConfigServiceImpl keep an unchanged config
 * together with its built resolvers.
 */
package de.braretix.permission.business.config.model;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.permission.business.role.model.Role;
import de.braretix.permission.path.PathMatcher;
import de.braretix.permission.path.PathResolver;

import java.util.function.Supplier;

public final class ConfigForItemType {
    /**
     * The key is a path relative to the item. The leaf is the item's role.
     */
    private final ImmutableMap<PermissionPath, Replacement> _replacements;
    /**
     * Holds the all-of sets that the builder splits off from replacements. A path can appear in
     * both maps.
     */
    private final ImmutableMap<PermissionPath, ImmutableSet<Role>> _guards;

    /**
     * Suppliers.memoize builds the resolver once, on the first get, and is safe under concurrent
     * access. Later calls return the same instance.
     */
    private final Supplier<PathResolver<Replacement, ImmutableSet<String>>> _pathMatcher = Suppliers.memoize(this::createPathMatcher);
    private final Supplier<PathResolver<ImmutableSet<Role>, ImmutableSet<String>>> _guardMatcher =
            Suppliers.memoize(this::createGuardMatcher);

    private ConfigForItemType(final ImmutableMap<PermissionPath, Replacement> replacements,
            final ImmutableMap<PermissionPath, ImmutableSet<Role>> guards) {
        _replacements = replacements;
        _guards = guards;
    }

    public PathResolver<Replacement, ImmutableSet<String>> getPathResolver() {
        return _pathMatcher.get();
    }

    public PathResolver<ImmutableSet<Role>, ImmutableSet<String>> getGuardResolver() {
        return _guardMatcher.get();
    }

    /**
     * Lets callers skip building the guard resolver when there are no guards.
     */
    public boolean hasNoGuards() {
        return _guards.isEmpty();
    }

    private PathResolver<Replacement, ImmutableSet<String>> createPathMatcher() {
        PathMatcher<Replacement, ImmutableSet<String>> pathMatcher = new PathMatcher.ReversedPathMatcher<>();
        _replacements.forEach((path, replacement) -> pathMatcher.add(path.getPathElements(), replacement));
        return pathMatcher;
    }

    private PathResolver<ImmutableSet<Role>, ImmutableSet<String>> createGuardMatcher() {
        PathMatcher<ImmutableSet<Role>, ImmutableSet<String>> pathMatcher = new PathMatcher.ReversedPathMatcher<>();
        _guards.forEach((path, allOf) -> pathMatcher.add(path.getPathElements(), allOf));
        return pathMatcher;
    }

    @Override
    public String toString() {
        if (_guards.isEmpty()) {
            return _replacements.toString();
        }
        return _replacements + " guards: " + _guards;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final ImmutableMap.Builder<PermissionPath, Replacement> _map = ImmutableMap.builder();
        private final ImmutableMap.Builder<PermissionPath, ImmutableSet<Role>> _guards = ImmutableMap.builder();

        /**
         * A replacement with all-of roles is split. Its any-of part, if non-empty, goes to the
         * replacements, and its all-of set goes to guards. For example, anyOf {X} with allOf {Y}
         * gives replacement {X} and guard {Y}, while anyOf {} with allOf {Y} gives only a guard.
         */
        public Builder add(final PermissionPath path, final Replacement replacement) {
            final ImmutableSet<Role> allOf = replacement.getAllOf();
            if (allOf.isEmpty()) {
                _map.put(path, replacement);
            } else {
                if (!replacement.getAnyOf().isEmpty()) {
                    _map.put(path, new Replacement(replacement.getAnyOf()));
                }
                _guards.put(path, allOf);
            }
            return this;
        }

        /**
         * ImmutableMap.Builder.build throws IllegalArgumentException if the same path was added
         * twice to one map.
         */
        public ConfigForItemType build() {
            return new ConfigForItemType(_map.build(), _guards.build());
        }

    }

    @Override
    public int hashCode() {
        // Hashes the entry lists in order, matching the order-sensitive comparison in equals.
        return getClass().getName().hashCode() ^ _replacements.entrySet().asList().hashCode()
                ^ _guards.entrySet().asList().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // entrySet().asList() compares in insertion order, so the same entries added in a
        // different order make unequal configs.
        return this == obj
                || (obj != null && getClass().equals(obj.getClass())
                        && _replacements.entrySet().asList().equals(((ConfigForItemType) obj)._replacements.entrySet().asList())
                        && _guards.entrySet().asList().equals(((ConfigForItemType) obj)._guards.entrySet().asList()));
    }

}
