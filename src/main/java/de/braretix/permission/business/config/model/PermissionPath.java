/*
 * Holds an ordered, immutable sequence of path words, each paired with a set of parameter names
 * that a context must contain for that element to match. The Builder collects elements in call
 * order, and build() freezes them into a list. Elements compare by word and parameter set, and
 * whole paths compare by their element lists. Each element prints as its bare word, or as
 * word[p1,p2] when it needs parameters.
 */
package de.braretix.permission.business.config.model;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.permission.path.PathElement;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A path for permissions, e.g. "orga", "tenant[signature]"
 */
public final class PermissionPath {
    private final ImmutableList<PermissionPathElement> _pathElements;

    private PermissionPath(final ImmutableList<PermissionPathElement> pathElements) {
        super();
        _pathElements = pathElements;
    }

    /**
     * Exposes the elements only through the PathElement interface within the package, so the
     * private element class stays hidden.
     */
    List<? extends PathElement<ImmutableSet<String>>> getPathElements() {
        return _pathElements;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isEmpty() {
        return _pathElements.isEmpty();
    }

    @Override
    public String toString() {
        return _pathElements.toString();
    }

    public static final class Builder {
        /**
         * Elements keep their insertion order, and build() returns a list of every element added
         * so far.
         */
        private final ImmutableList.Builder<PermissionPathElement> _pathElements = ImmutableList.builder();

        private Builder() {
            super();
        }

        public PermissionPath build() {
            return new PermissionPath(_pathElements.build());
        }

        public Builder add(final String word, final ImmutableSet<String> neededParams) {
            _pathElements.add(new PermissionPathElement(word, neededParams));
            return this;
        }

        /**
         * The varargs are copied into a set, so repeated names collapse: add("tenant", "a", "a")
         * needs only a.
         */
        public Builder add(final String word, final String... neededParams) {
            return add(word, ImmutableSet.copyOf(neededParams));
        }
    }

    private static class PermissionPathElement implements PathElement<ImmutableSet<String>> {
        private final String _word;

        private final ImmutableSet<String> _neededParams;

        PermissionPathElement(final String word, final ImmutableSet<String> neededParams) {
            super();
            _word = word;
            _neededParams = neededParams;
        }

        @Override
        public String getWord() {
            return _word;
        }

        @Override
        public boolean test(final ImmutableSet<String> context) {
            // Matches only if the context holds every needed name, so an element with no needed
            // names matches any context. For example, tenant[signature] fails on {orga} and passes
            // on {orga, signature}.
            for (final String needed : _neededParams) {
                if (!context.contains(needed)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            if (_neededParams.isEmpty()) {
                return _word;
            } else {
                // Names are joined in the set's iteration order, which is their insertion order:
                // word tenant with signature prints as tenant[signature].
                return _word + "[" + Joiner.on(',').join(_neededParams) + "]";
            }
        }

        @Override
        public final int hashCode() {
            // Hashes the class name together with the word and the parameter set, the same fields
            // that equals compares.
            return getClass().getName().hashCode() ^ Arrays.hashCode(new Object[] { _word, _neededParams });
        }

        @Override
        public final boolean equals(final Object obj) {
            // Requires the exact same class, an equal word and an equal parameter set; set
            // equality ignores the order in which names were added.
            return this == obj
                    || (obj != null && getClass().equals(obj.getClass())
                            && Objects.equals(_word, ((PermissionPathElement) obj)._word)
                            && Objects.equals(_neededParams, ((PermissionPathElement) obj)._neededParams));
        }
    }

    @Override
    public final int hashCode() {
        return getClass().getName().hashCode() ^ _pathElements.hashCode();
    }

    @Override
    public final boolean equals(final Object obj) {
        return this == obj
                || (obj != null && getClass().equals(obj.getClass())
                        && _pathElements.equals(((PermissionPath) obj)._pathElements));
    }
}
