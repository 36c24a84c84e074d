/*
 * Validates role-replacement writes before passing them to RoleDAO, and passes read queries
 * straight through. There are two write paths. storeRoleReplacements takes a table of per-cell add
 * (true) or remove (false) flags. replaceRoleReplacements takes a whole replacement set for each
 * role. Both drop entries that isValidReplacement rejects. That check lets an item role with an id
 * accept any replacement, while other roles may only get user-group or profile roles. The read
 * methods add no checks of their own.
 */
package de.braretix.permission.business.role.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import de.braretix.permission.business.config.model.Replacement;
import de.braretix.permission.business.role.RoleService;
import de.braretix.permission.business.role.model.DirectlyResolvableRole;
import de.braretix.permission.business.role.model.ProfileRole;
import de.braretix.permission.business.role.model.Role;
import de.braretix.permission.persistence.RoleDAO;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoleServiceImpl implements RoleService {

    private static final Logger     LOG = LoggerFactory.getLogger(RoleServiceImpl.class);

    private final RoleDAO           _roleDAO;

    @Autowired
    public RoleServiceImpl(final RoleDAO roleDAO) {
        super();
        _roleDAO = roleDAO;
    }

    @Override
    public void storeRoleReplacements(final Table<? extends DirectlyResolvableRole, Role, Boolean> replacements) {
        // Only cells that pass isValidReplacement reach the DAO. The cell value is passed as
        // addEntry, so false (removal) cells always pass and are never filtered out.
        _roleDAO.storeRoleReplacements(replacements.cellSet()
                .stream()
                .filter(cell -> isValidReplacement(cell.getRowKey(), cell.getColumnKey(), cell.getValue()))
                .collect(ImmutableTable.toImmutableTable(Table.Cell::getRowKey, Table.Cell::getColumnKey,
                        Table.Cell::getValue)));
    }

    @Override
    public void replaceRoleReplacements(final Map<? extends DirectlyResolvableRole, Replacement> replacements) {
        // Maps.transformEntries returns a lazy view, so the filter runs whenever the DAO reads a
        // value, and again on each read. Each Replacement is rebuilt from the filtered anyOf set
        // only, so allOf from the input does not reach the DAO.
        _roleDAO.replaceRoleReplacements(Maps.transformEntries(replacements,
                (role, replacement) -> new Replacement(replacement.getAnyOf()
                        .stream()
                        .filter(replacementRole -> isValidReplacement(role, replacementRole, true))
                        .collect(ImmutableSet.toImmutableSet()))));
    }

    /**
     * Rejected entries are logged and skipped, never thrown, so one bad cell does not block the
     * rest of a batch. For example, adding a plain role as replacement for a non-item role returns
     * false. Adding it to an item role with an id returns true.
     */
    private static boolean isValidReplacement(
            final DirectlyResolvableRole directlyResolvableRole,
            final Role replacementRole,
            final boolean addEntry) {
        if (addEntry) {
            if (directlyResolvableRole.isItemRoleWithId()) {
                return true;
            }
            if ((!replacementRole.isUserGroupRole()) && (!replacementRole.isProfileRole())) {
                LOG.warn("For searchrole({}) it is not allowed to store invalid role({}) as replacement!",
                        directlyResolvableRole, replacementRole);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Like the three read methods after it, this hands the set to the DAO unchanged, so any
     * filtering of the result happens in the DAO query.
     */
    @Override
    public ImmutableMap<DirectlyResolvableRole, Replacement> getReplacements(
            final Set<? extends DirectlyResolvableRole> roles) {
        return _roleDAO.getReplacements(roles);
    }

    @Override
    public ImmutableMap<DirectlyResolvableRole, Replacement> getNonProfileReplacements(
            final Set<? extends DirectlyResolvableRole> roles) {
        return _roleDAO.getNonProfileReplacements(roles);
    }

    @Override
    public ImmutableSetMultimap<Role, DirectlyResolvableRole> getInverseAllowedReplacements(
            final Set<? extends Role> replacements) {
        return _roleDAO.getInverseAllowedReplacements(replacements);
    }

    @Override
    public ImmutableSet<DirectlyResolvableRole> filterRolesForProfiles(
            final Set<? extends DirectlyResolvableRole> rolesToResolve,
            final Set<ProfileRole> profileRoles) {
        return _roleDAO.filterRolesForProfiles(rolesToResolve, profileRoles);
    }
}
