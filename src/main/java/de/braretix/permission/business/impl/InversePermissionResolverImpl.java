/*
 * For each given search role, collects every search role that reaches it through inverse allowed
 * replacements, starting from a hardcoded seed set. The expansion runs inside an anonymous
 * Calculator whose instance initializer issues RoleService lookups through an Operation. Each
 * lookup's result feeds back into a recursive consumer, and run() is called before the shared
 * result builder is built.
 */
package de.braretix.permission.business.impl;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.permission.business.InversePermissionResolver;
import de.braretix.permission.business.role.RoleService;
import de.braretix.permission.business.role.model.DirectlyResolvableRole;
import de.braretix.permission.business.role.model.ProfileRole;
import de.braretix.permission.business.role.model.Role;
import de.braretix.permission.business.role.model.SearchRole;
import de.braretix.permission.business.role.model.StaticRole;
import de.braretix.permission.business.role.model.TenantManagerRole;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@SuppressFBWarnings(value = "CT_CONSTRUCTOR_THROW", justification = "Calculator.Operation call requires refactoring. This would add complexity without improving safety")
public class InversePermissionResolverImpl implements InversePermissionResolver {

    private final RoleService _roleService;

    @Autowired
    public InversePermissionResolverImpl(final RoleService roleService) {
        _roleService = roleService;
    }

    @Override
    public ImmutableSetMultimap<SearchRole, SearchRole> resolveToSearchRoles(final Set<? extends SearchRole> roles) {
        ImmutableSetMultimap.Builder<SearchRole, SearchRole> resultBuilder = ImmutableSetMultimap.builder();
        Calculator calculator = new Calculator() {

            // Wraps RoleService.getInverseAllowedReplacements. Each call passes a role and the
            // consumer that receives that role's replacement set.
            final Operation<Role, Set<DirectlyResolvableRole>> _inverseAllowedReplacementsOp = forSetMultimap(
                    _roleService::getInverseAllowedReplacements);
            {
                for (SearchRole roleToResolve : roles) {
                    // Visited is kept per root role, so a role reachable from several roots is
                    // expanded once for each root but never twice for the same root, which stops
                    // cycles.
                    HashSet<SearchRole> visited = new HashSet<>();

                    new Consumer<Set<? extends Role>>() {
                        @Override
                        public void accept(final Set<? extends Role> replacements) {
                            // Non-search roles in a replacement set are dropped. Every search role
                            // reached is recorded for the root even if already visited, and the
                            // multimap's set semantics remove the duplicates.
                            replacements.stream().filter(SearchRole.class::isInstance)
                                    .map(SearchRole.class::cast).forEach(searchRole -> {
                                resultBuilder.put(roleToResolve, searchRole);
                                // Only profile and user-group roles are expanded further. Other
                                // search roles are marked visited and recorded as leaves.
                                if (visited.add(searchRole) && (searchRole.isProfileRole() || searchRole.isUserGroupRole())) {
                                    _inverseAllowedReplacementsOp.call(searchRole, this);
                                }
                            });
                        }
                    }.accept(getHardcodedSearchRoles(roleToResolve));
                }
            }
        };
        calculator.run();
        return resultBuilder.build();
    }

    /**
     * The seed set is the role itself and ALL, plus LOGGED_IN for standard static and profile
     * roles, so every root maps at least to itself and ALL. For example, a profile role P yields
     * {P, ALL, LOGGED_IN}, and a tenant manager role T yields {T, ALL}.
     */
    private static ImmutableSet<SearchRole> getHardcodedSearchRoles(final SearchRole role) {
        ImmutableSet.Builder<SearchRole> hardcodedBuilder = ImmutableSet.<SearchRole>builder().add(role)
                .add(StaticRole.PredefinedStaticRole.ALL);
        role.accept(new SearchRole.Visitor() {

            @Override
            public void visitStaticRole(final StaticRole.StandardStaticRole r) {
                hardcodedBuilder.add(StaticRole.PredefinedStaticRole.LOGGED_IN);
            }

            @Override
            public void visitProfileRole(final ProfileRole r) {
                hardcodedBuilder.add(StaticRole.PredefinedStaticRole.LOGGED_IN);
            }

            @Override
            public void visitLoggedIn() {
                // already added above
            }

            @Override
            public void visitAll() {
                // already added above
            }

            @Override
            public void visitTenantManager(final TenantManagerRole tenantManagerRole) {
                // no additional roles
            }

        });
        return hardcodedBuilder.build();
    }
}
