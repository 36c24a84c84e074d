/*
 * Decides, for a set of requested roles, whether a user's search roles grant them, and collects
 * for items the search roles that can read them. Each public method builds a fresh calculator,
 * starts one resolution per requested role with a callback that writes into a builder, then calls
 * run() and reads the builder. Resolution is a visitor walk over the role graph: each role kind is
 * expanded along the item path into replacement roles, and resolveAll merges their results before
 * the callback fires. The two calculator subclasses differ only in the hooks they override: the
 * authorization one stops at the user's roles and enforces guard roles, and the visibility one
 * stops at every search role and collects them. VisitedRoles is passed down each branch, so a role
 * already seen for the same item ends as NOT_ALLOWED instead of recursing forever.
 */
package de.braretix.permission.business.impl;

import static com.google.common.collect.ImmutableMap.toImmutableMap;
import static com.google.common.collect.ImmutableSet.copyOf;
import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static com.google.common.collect.ImmutableSetMultimap.flatteningToImmutableSetMultimap;
import static java.lang.Boolean.TRUE;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.permission.business.AuthorizationResult;
import de.braretix.permission.business.PermissionResolver;
import de.braretix.permission.business.config.ConfigService;
import de.braretix.permission.business.config.model.Replacement;
import de.braretix.permission.business.item.ItemService;
import de.braretix.permission.business.item.model.Item;
import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.business.role.RoleService;
import de.braretix.permission.business.role.model.ApiRole;
import de.braretix.permission.business.role.model.DirectlyResolvableRole;
import de.braretix.permission.business.role.model.ItemRoleWithId;
import de.braretix.permission.business.role.model.ItemRoleWithType;
import de.braretix.permission.business.role.model.ItemRoleWithoutType;
import de.braretix.permission.business.role.model.ProfileIdentityRole;
import de.braretix.permission.business.role.model.ProfileRole;
import de.braretix.permission.business.role.model.Role;
import de.braretix.permission.business.role.model.SearchRole;
import de.braretix.permission.business.role.model.StaticRole;
import de.braretix.permission.business.role.model.TenantManagerRole;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-call state besides the injected services; every call builds its own calculator, so
 * separate calls share only the services.
 */
@Service
public class PermissionResolverImpl implements PermissionResolver {

    private final ConfigService _configService;
    private final RoleService _roleService;
    private final ItemService _itemService;

    @Autowired
    public PermissionResolverImpl(
        final ConfigService configService, final RoleService roleService,
        final ItemService itemService) {
        _configService = configService;
        _roleService = roleService;
        _itemService = itemService;
    }

    /**
     * This method will check if the requested permissions granted to
     * the provided {@link SearchRole}s.
     *
     * @param rolesToResolve {@link Role}s with requested permissions
     * @param rolesOfUser    {@link SearchRole}s granted to user
     * @return a map where each role is mapped to a result value
     */
    @Override
    public ImmutableMap<ApiRole, AuthorizationResult> resolve(
        final Set<? extends ApiRole> rolesToResolve, final Set<? extends SearchRole> rolesOfUser) {

        // Filled only from the per-role callbacks; a role whose callback never fires is absent
        // here and is reported as NOT_ALLOWED below.
        final ImmutableMap.Builder<ApiRole, AuthorizationResult> resultBuilder = ImmutableMap.builder();

        // The user's roles are fixed for this calculator, so every requested role below is
        // resolved against the same set.
        final ResolveCalculator resolver = new AuthorizationResolveCalculator(rolesOfUser);
        rolesToResolve.forEach(role ->
            resolver.startResolve(role, (result, roles) -> resultBuilder.put(role, result)));

        // Callbacks may fire during startResolve or later, so the builder is read only after run()
        // returns.
        resolver.run();

        final ImmutableMap<ApiRole, AuthorizationResult> result = resultBuilder.build();
        // next line makes sure that the returned map has the keys in the same order as the input set
        return rolesToResolve.stream()
            .collect(toImmutableMap(Function.identity(), r -> result.getOrDefault(r, AuthorizationResult.NOT_ALLOWED)));
    }

    /**
     * Simplified version of {@link #resolve(Set, Set)} when permissions should
     * be checked for multiple users.
     * <p>
     * Instead of the rolesOfUser the set of users must be provided, which
     * results in checking roles for each of those users.
     *
     * @param rolesToResolve the roles for which their granted permissions should be checked
     * @param users          a set of users whose granted permissions should be checked
     * @return a map per users
     */
    @Override
    public ImmutableMap<SearchRole, ImmutableMap<ApiRole, AuthorizationResult>> resolveForUsers(
        final Set<? extends ApiRole> rolesToResolve, final Set<? extends SearchRole> users) {

        // Keys follow the iteration order of users, and each user gets its own inner map.
        final ImmutableMap.Builder<SearchRole, ImmutableMap<ApiRole, AuthorizationResult>> resultBuilder = ImmutableMap.builder();

        // Each user is resolved alone as a one-element role set, so the LOGGED_IN, ALL and profile
        // checks see only that user; for users {u1, u2} and roles {r}, resolve runs twice, each
        // time with the single role r.
        users.forEach(user -> resultBuilder.put(user, resolve(rolesToResolve, ImmutableSet.of(user))));

        return resultBuilder.build();
    }

    /**
     * Collects, for each item role, every search role its role graph reaches; a role that resolves
     * to nothing gets no key in the result.
     */
    @Override
    public ImmutableSetMultimap<ItemRoleWithId, SearchRole> resolve(final Set<ItemRoleWithId> rolesToResolve) {

        final ImmutableSetMultimap.Builder<ItemRoleWithId, SearchRole> resultBuilder = ImmutableSetMultimap.builder();
        // Visibility mode: every search role reached ends the walk and is collected, and guard
        // roles are ignored.
        final ResolveCalculator resolver = new VisibilitiesResolveCalculator();

        // A NOT_ALLOWED or NOT_FOUND answer carries an empty set, so putAll adds nothing for that
        // role.
        rolesToResolve.forEach(role ->
            resolver.startResolve(role, (result, roles) -> resultBuilder.putAll(role, roles)));

        resolver.run();

        return resultBuilder.build();
    }

    /**
     * Calculates the visibility for multiple items.
     * <p>
     * The method uses multiple "Read" permissions and calculates the roles
     * that should be able to read an item. Therefor the configs and replacements
     * and their resulting permissions are evaluated.
     *
     * @param itemIds ids of the items
     * @return a multimap of item ids and their matching {@link SearchRole}s
     */
    @Override
    public ImmutableSetMultimap<ItemId, SearchRole> visibility(final Set<ItemId> itemIds) {

        // Each id becomes a READ item role, and the set keeps them distinct.
        final ImmutableSet<ItemRoleWithId> readRoles = itemIds.stream()
            .map(ItemRoleWithoutType.READ::withItem)
            .collect(toImmutableSet());
        // Keyed by role, so the lookup below rebuilds READ.withItem(i) for each id and finds the
        // entry by equality; ids with no granted roles add no entries.
        final ImmutableSetMultimap<ItemRoleWithId, SearchRole> result = resolve(readRoles);

        // next line makes sure that the returned map has the keys in the same order as the input set
        return itemIds.stream()
            .collect(flatteningToImmutableSetMultimap(
                Function.identity(),
                i -> result.get(ItemRoleWithoutType.READ.withItem(i)).stream()));
    }

    /**
     * Abstract calculator that walks role graphs.  It keeps track of roles already visited; thus, it
     * also resolves endless loops.
     * <p>
     * The calculation calls {@link #stopResolve(SearchRole)} to test if specific roles can resolve
     * into more roles, {@link #handleTenantManagerRole(TenantManagerRole, ResolveVisitor)} to decide how
     * tenant manager roles are resolved, {@code checkAndResolve(...)} to test if
     * specific roles qualify to resolve into more roles, and {@link #getReplacements(Set)} to determine
     * which roles to replace by more roles.  By
     * overriding these functions, the calculation can be tweaked to collect all granted roles ({@link
     * VisibilitiesResolveCalculator}), or check whether a specific set of roles is granted ({@link
     * AuthorizationResolveCalculator}).
     */
    @SuppressFBWarnings(
        value = {"MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR", "CT_CONSTRUCTOR_THROW"},
        justification = "Requires refactoring. This would add complexity without improving safety.")
    private abstract class ResolveCalculator extends Calculator {

        // Item paths come from the item service by item id; an empty list means the item is
        // unknown and yields NOT_FOUND.
        private final Operation<ItemId, List<Item>> _pathLoader = forListMultimap(_itemService::getPaths);
        // Replacement lookup goes through the subclass hook, so the two calculators can follow
        // different replacement sets.
        private final Operation<DirectlyResolvableRole, Replacement> _roleReplacementsLoader =
            forMap(this::getReplacements);

        abstract ImmutableMap<DirectlyResolvableRole, Replacement> getReplacements(
            Set<? extends DirectlyResolvableRole> roles);

        // True means the search role ends the walk as granted; false means this branch is not
        // allowed.
        abstract boolean stopResolve(SearchRole role);

        abstract void handleTenantManagerRole(TenantManagerRole role, ResolveVisitor visitor);

        // Roles that must each resolve to a non-empty set in addition to at least one anyOf role.
        abstract ImmutableSet<Role> guardRoles(Replacement replacement);

        // Entry point per requested role: the path starts empty, so currentItemId is null, and the
        // visited chain starts empty.
        void startResolve(final Role role, final ResolveResultConsumer resultConsumer) {

            resolve(role, ImmutableList.of(), VisitedRoles.empty(), resultConsumer);
        }

        private void resolve(
            final Role role, final List<Item> path, final VisitedRoles visited, final ResolveResultConsumer resultConsumer) {

            // The role is evaluated for the last item of the path; before any item path is loaded,
            // this is null.
            final ItemId currentItemId = path.isEmpty() ? null : path.getLast().getId();

            // Cycle guard: if A is replaced by B and B by A on the same item, the second visit of
            // A answers NOT_ALLOWED with no granted roles instead of recursing.
            if (visited.contains(role, currentItemId)) {
                resultConsumer.accept(AuthorizationResult.NOT_ALLOWED);
            } else {
                // The extended chain is passed only down this branch; sibling branches keep their
                // own chain.
                role.accept(new ResolveVisitor(resultConsumer, path, visited.add(role, currentItemId)));
            }
        }

        // Resolves each role and calls resultConsumer once, when the last distinct role has
        // answered; an empty allRoles never calls it, so callers check for emptiness first.
        private void resolveAll(
            final Set<? extends Role> allRoles, final List<Item> path, final VisitedRoles visited,
            final Consumer<ImmutableSetMultimap<Role, SearchRole>> resultConsumer) {

            final ImmutableSetMultimap.Builder<Role, SearchRole> resolvedMap = ImmutableSetMultimap.builder();
            // Roles still waiting for their first answer.
            final HashSet<Role> receivedKeys = new HashSet<>(allRoles);

            for (final Role role : allRoles) {

                resolve(role, path, visited, (result, resolvedRoles) -> {

                    // Every answer is accumulated, including repeated ones, before the
                    // completeness check.
                    resolvedMap.putAll(role, resolvedRoles);

                    // remove is true only on a role's first answer, so a repeated answer cannot
                    // fire the consumer twice. For {A, B}: A answers and leaves {B}; B answers,
                    // the set becomes empty, and the consumer fires.
                    if (receivedKeys.remove(role) && receivedKeys.isEmpty()) {

                        resultConsumer.accept(resolvedMap.build());
                    }
                });
            }
        }

        // Either grants the role directly through onDirectlyAllowed or falls back to otherwise,
        // which resolves its replacements.
        abstract void checkAndResolve(
            DirectlyResolvableRole role,
            Consumer<ImmutableSet<SearchRole>> onDirectlyAllowed,
            Runnable otherwise);

        // One visitor per visited role, carrying that branch's callback, item path and visited
        // chain.
        class ResolveVisitor implements Role.Visitor {

            private final ResolveResultConsumer _resultConsumer;
            private final List<Item> _currentPath;
            private final VisitedRoles _visited;

            ResolveVisitor(
                final ResolveResultConsumer resultConsumer, final List<Item> currentPath,
                final VisitedRoles visited) {

                _resultConsumer = resultConsumer;
                _currentPath = currentPath;
                _visited = visited;
            }

            /**
             * Wraps roles derived from the current path as the alternatives of one replacement,
             * resolved on the same path.
             */
            private void resolveReplacement(final Stream<? extends Role> anyOf) {

                final ImmutableSet<Role> anyOfSet = anyOf.collect(toImmutableSet());
                resolveReplacement(new Replacement(anyOfSet), _currentPath);
            }

            private void resolveReplacement(final Replacement replacement, final List<Item> path) {

                final ImmutableSet<Role> anyOfRoles = replacement.getAnyOf();

                // No alternatives means nothing can grant the role, and resolveAll would never
                // call back on an empty set.
                if (anyOfRoles.isEmpty()) {
                    _resultConsumer.notAllowed();
                    return;
                }

                final ImmutableSet<Role> guardRoles = guardRoles(replacement);
                // AnyOf and guard roles are resolved in one resolveAll pass, so a single
                // completion sees all their results.
                final ImmutableSet<Role> allRoles = ImmutableSet.<Role>builder()
                    .addAll(anyOfRoles)
                    .addAll(guardRoles)
                    .build();

                resolveAll(
                    allRoles, path, _visited, resolvedMap -> {

                        // The granted search roles are the union over the anyOf roles only; guard
                        // results serve only as a check. For example, X gives {u} and Y gives {},
                        // so the union is {u}.
                        final ImmutableSet<SearchRole> allowed = anyOfRoles.stream()
                            .map(resolvedMap::get)
                            .flatMap(Collection::stream)
                            .collect(toImmutableSet());

                        finish(allowed, guardRoles, resolvedMap);
                    });
            }

            /**
             * Used when a role was granted directly; its guards still have to pass before OK.
             */
            private void resolveGuards(
                final ImmutableSet<SearchRole> allowed, final ImmutableSet<Role> guardRoles, final List<Item> path) {

                if (guardRoles.isEmpty()) {

                    // With no guards, the directly allowed roles are the result.
                    _resultConsumer.accept(AuthorizationResult.OK, allowed);

                } else {

                    resolveAll(guardRoles, path, _visited, resolvedMap -> finish(allowed, guardRoles, resolvedMap));
                }
            }

            private void finish(
                final ImmutableSet<SearchRole> allowed,
                final ImmutableSet<Role> guardRoles,
                final ImmutableSetMultimap<Role, SearchRole> resolvedMap) {

                // OK needs at least one granted search role and every guard resolving to a
                // non-empty set. With anyOf {X, Y} and guards {G}: X gives {u}, Y gives {}, G
                // gives {u}, so the result is OK with {u}; if G gives {}, the result is
                // NOT_ALLOWED.
                if (!allowed.isEmpty()
                    && guardRoles.stream().noneMatch(r -> resolvedMap.get(r).isEmpty())) {

                    _resultConsumer.accept(AuthorizationResult.OK, allowed);

                } else {

                    _resultConsumer.notAllowed();
                }
            }

            @Override
            public void visitAll() {

                // ALL and LOGGED_IN resolve as their predefined static search roles.
                resolveSearchRole(StaticRole.PredefinedStaticRole.ALL);
            }

            @Override
            public void visitLoggedIn() {

                resolveSearchRole(StaticRole.PredefinedStaticRole.LOGGED_IN);
            }

            @Override
            public void visitProfileRole(final ProfileRole role) {

                resolveSearchRole(role);
            }

            /**
             * Leaf case: a search role is not expanded further, so stopResolve alone decides.
             */
            private void resolveSearchRole(final SearchRole role) {

                if (stopResolve(role)) {

                    _resultConsumer.allowed(role);

                } else {

                    _resultConsumer.notAllowed();
                }
            }

            @Override
            public void visitStaticRole(final StaticRole.StandardStaticRole role) {

                // Unlike a plain search role, a standard static role the walk does not stop at may
                // still be granted by checkAndResolve or by its replacements, resolved on the
                // current path.
                if (stopResolve(role)) {

                    _resultConsumer.allowed(role);

                } else {

                    checkAndResolve(
                        role, allowed -> _resultConsumer.accept(AuthorizationResult.OK, allowed),
                        () -> _roleReplacementsLoader.call(
                            role, replacement -> resolveReplacement(replacement, _currentPath)));
                }
            }

            @Override
            public void visitItemRoleWithId(final ItemRoleWithId role) {

                // The path loaded for this item's id replaces the inherited path, so nested item
                // roles are evaluated on this item's path.
                _pathLoader.call(role.getItemId(), path -> visitItemRoleWithPath(role, path));
            }

            private void visitItemRoleWithPath(final ItemRoleWithId role, final List<Item> path) {

                if (path.isEmpty()) {

                    _resultConsumer.notFound();

                } else {

                    // Replacement from the config for this path and the untyped form of the role.
                    final Replacement configReplacement = _configService.get(path, role.withoutType());

                    // A direct grant still has to pass the config's guard roles; otherwise the
                    // config replacement is merged with the role service's replacement and
                    // resolved on the loaded path.
                    checkAndResolve(
                        role, allowed -> resolveGuards(allowed, guardRoles(configReplacement), path),
                        () -> _roleReplacementsLoader.call(
                            role, replacement -> resolveReplacement(configReplacement.union(replacement), path)));
                }
            }

            @Override
            public void visitItemRoleWithoutType(final ItemRoleWithoutType role) {

                // One alternative per item on the current path: READ on path [a, b, c] becomes
                // READ on a, b or c. An empty path ends as NOT_ALLOWED.
                resolveReplacement(_currentPath.stream().map(item -> role.withItem(item.getId())));
            }

            @Override
            public void visitItemRoleWithType(final ItemRoleWithType role) {

                // Only items of the role's type are used; if none match, anyOf is empty and the
                // result is NOT_ALLOWED.
                final Stream<ItemRoleWithId> roles =
                    _currentPath.stream()
                        .filter(item -> item.getType().equals(role.getItemType()))
                        .map(item -> role.withItem(item.getId()));
                resolveReplacement(roles);
            }

            @Override
            public void visitProfileIdentityRole(final ProfileIdentityRole role) {

                // One profile role per path item of the given type, resolved as alternatives.
                final Stream<ProfileRole> roles =
                    _currentPath.stream()
                        .filter(item -> item.getType().equals(role.getItemType()))
                        .map(item -> role.withItem(item.getId()));
                resolveReplacement(roles);
            }

            @Override
            public void visitTenantManagerRole(final TenantManagerRole role) {

                // How tenant manager roles resolve is left to the subclass.
                handleTenantManagerRole(role, this);
            }
        }
    }

    /**
     * This calculator checks whether specific roles are granted to the roles of a user.
     */
    private final class AuthorizationResolveCalculator extends ResolveCalculator {

        private final Set<? extends SearchRole> _rolesOfUser;
        /**
         * Profile roles of the user, derived once in the constructor and passed to the role
         * service for the direct-grant check.
         */
        private final ImmutableSet<ProfileRole> _profileRoles;
        /**
         * Maps each role to TRUE when the role service grants it to the user's profile roles.
         */
        private final Operation<DirectlyResolvableRole, Boolean> _profileReplacementsCheckLoader =
            forMap(this::rolesAllowedForProfileRolesOfUser);

        private AuthorizationResolveCalculator(final Set<? extends SearchRole> rolesOfUser) {
            _rolesOfUser = rolesOfUser;
            // prefetch profile roles of user so they can be used in later calculations
            _profileRoles = _rolesOfUser.stream()
                .filter(userRole -> userRole instanceof ProfileRole)
                .map(ProfileRole.class::cast)
                .collect(toImmutableSet());
        }

        /**
         * Roles not returned by filterRolesForProfiles get no entry, so the check below never sees
         * TRUE for them.
         */
        private ImmutableMap<DirectlyResolvableRole, Boolean> rolesAllowedForProfileRolesOfUser(Set<DirectlyResolvableRole> roles) {
            return _roleService.filterRolesForProfiles(roles, _profileRoles)
                .stream().collect(toImmutableMap(Function.identity(), any -> TRUE));
        }

        @Override
        boolean stopResolve(final SearchRole role) {

            // ALL is granted to everyone. LOGGED_IN is granted when the user holds any role other
            // than ALL: user roles {P} grant it, while {ALL} alone or an empty set do not.
            return _rolesOfUser.contains(role)
                || role.equals(StaticRole.PredefinedStaticRole.ALL)
                || (role.equals(StaticRole.PredefinedStaticRole.LOGGED_IN)
                    && _rolesOfUser.stream().anyMatch(r -> !StaticRole.PredefinedStaticRole.ALL.equals(r)));
        }

        @Override
        ImmutableSet<Role> guardRoles(final Replacement replacement) {

            // Every allOf role of a replacement acts as a guard.
            return replacement.getAllOf();
        }

        @Override
        void checkAndResolve(
            final DirectlyResolvableRole role, final Consumer<ImmutableSet<SearchRole>> onDirectlyAllowed, final Runnable otherwise) {

            _profileReplacementsCheckLoader.call(role, allowed -> {
                // TRUE.equals also treats a null or false answer as not directly allowed.
                if (TRUE.equals(allowed)) {
                    // A direct grant reports all of the user's roles as granted.
                    onDirectlyAllowed.accept(copyOf(_rolesOfUser));
                } else {
                    otherwise.run();
                }
            });
        }

        @Override
        ImmutableMap<DirectlyResolvableRole, Replacement> getReplacements(
            final Set<? extends DirectlyResolvableRole> roles) {

            return _roleService.getNonProfileReplacements(roles);
        }

        @Override
        void handleTenantManagerRole(final TenantManagerRole role, final ResolveVisitor visitor) {

            // the tenant manager role is resolved like any other item role
            visitor.visitItemRoleWithId(role);
        }
    }

    /**
     * This calculator searches for all search roles that are attached to a role graph, essentially giving a list of all
     * roles that are granted in some way.
     */
    private final class VisibilitiesResolveCalculator extends ResolveCalculator {

        @Override
        boolean stopResolve(final SearchRole role) {

            // Every search role reached is granted, so each one ends up in the collected set.
            return true;
        }

        @Override
        ImmutableSet<Role> guardRoles(final Replacement replacement) {

            // No guards, so visibility follows only the anyOf alternatives.
            return ImmutableSet.of();
        }

        @Override
        ImmutableMap<DirectlyResolvableRole, Replacement> getReplacements(
            final Set<? extends DirectlyResolvableRole> roles) {

            return _roleService.getReplacements(roles);
        }

        @Override
        void checkAndResolve(
            final DirectlyResolvableRole role, final Consumer<ImmutableSet<SearchRole>> onDirectlyAllowed, final Runnable otherwise) {

            // No direct grants: every static and item role is expanded through its replacements.
            otherwise.run();
        }

        @Override
        void handleTenantManagerRole(final TenantManagerRole role, final ResolveVisitor visitor) {

            // Treated as a search role itself and, because stopResolve is always true here,
            // collected as granted.
            visitor.resolveSearchRole(role);
        }
    }

    /**
     * Callback for one role's outcome; the granted set is empty for NOT_ALLOWED and NOT_FOUND.
     */
    @FunctionalInterface
    private interface ResolveResultConsumer {

        void accept(AuthorizationResult result, ImmutableSet<SearchRole> grantedAuthorities);

        default void accept(final AuthorizationResult result) {

            accept(result, ImmutableSet.of());
        }

        default void notFound() {

            accept(AuthorizationResult.NOT_FOUND);
        }

        default void notAllowed() {

            accept(AuthorizationResult.NOT_ALLOWED);
        }

        default void allowed(final SearchRole role) {

            accept(AuthorizationResult.OK, ImmutableSet.of(role));
        }
    }
}
