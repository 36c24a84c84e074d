package de.braretix.permission.business.config.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import de.braretix.permission.business.role.model.Role;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

/**
 * This class stores an <tt>any-of</tt> (|) and an <tt>all-of</tt>
 * (&amp;&amp;) set of {@link Role}s. The <tt>any-of</tt> set is used, when
 * an operation tests for "having <b>a</b> member of this set of roles".
 * The <tt>all-of</tt> set is used, when an operation tests for "having
 * <b>all</b> of the roles in this set".
 */
public final class Replacement {
    /**
     * Both sets empty. ConfigServiceImpl returns this when no path matches and no guards apply.
     */
    public final static Replacement EMPTY = new Replacement(ImmutableSet.of());

    private final ImmutableSet<Role> _anyOf;
    private final ImmutableSet<Role> _allOf;

    public Replacement(final Set<? extends Role> anyOf) {
        this(anyOf, ImmutableSet.of());
    }

    /**
     * @param anyOf
     *            {@link Role}s that will be replaced using
     *            <tt>OR</tt> semantics
     * @param allOf
     *            {@link Role}s that will be replaced using
     *            <tt>AND</tt> semantics
     */
    public Replacement(final Set<? extends Role> anyOf, final Set<? extends Role> allOf) {
        // Copied, so later changes to the caller's sets have no effect. This also turns the live
        // Sets.union views passed by union() into fixed sets.
        _anyOf = ImmutableSet.copyOf(anyOf);
        _allOf = ImmutableSet.copyOf(allOf);
    }

    /**
     * <p>
     * Returns the set of roles of which one has to be fulfilled.
     * </p>
     * <p>
     * If a user is a member of <tt>_anyOf</tt>, that user has the same
     * permissions as the role that is being replaced.
     * </p>
     * 
     * @return <tt>ImmutableSet&lt;Role&gt;</tt> if any entries have been
     *         added, empty <tt>Set</tt> otherwise
     */
    public ImmutableSet<Role> getAnyOf() {
        return _anyOf;
    }

    /**
     * <p>
     * Returns a set of roles of which all have to be fulfilled to grant
     * access.
     * </p>
     * <p>
     * If <b>all</b> of the roles in <tt>_allOf</tt> are matched by the
     * user, that user is granted the roles of the <tt>Replacement</tt>.
     * </p>
     * 
     * @return <tt>ImmutableSet&lt;Role&gt;</tt> if any entries have been
     *         added, empty <tt>Set</tt> otherwise
     */
    public ImmutableSet<Role> getAllOf() {
        return _allOf;
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this).add("anyOf", _anyOf);
        if (!_allOf.isEmpty()) {
            helper.add("allOf", _allOf);
        }
        return helper.toString();
    }

    @Override
    public int hashCode() {
        // Matches equals: both sets take part, and set equality ignores element order.
        return getClass().getName().hashCode() ^ Arrays.hashCode(new Object[] { _anyOf, _allOf });
    }

    @Override
    public boolean equals(final Object obj) {
        return this == obj
                || (obj != null && getClass().equals(obj.getClass()) && Objects.equals(_anyOf, ((Replacement) obj)._anyOf)
                        && Objects.equals(_allOf, ((Replacement) obj)._allOf));
    }

    /**
     * Combine Replacements from multiple config entries.
     *
     * @param other combine with this
     */
    public Replacement union(final Replacement other) {
        // Example: anyOf {A}, allOf {} united with anyOf {B}, allOf {C} gives anyOf {A, B}, allOf
        // {C}. This widens the alternatives while adding requirements.
        return new Replacement(Sets.union(_anyOf, other._anyOf), Sets.union(_allOf, other._allOf));
    }
}
