/*
 * JDBC access to the role_replacement table, whose rows are (role, replacement,
 * profile_replacement). Both write paths run in a transaction, delete the affected rows first and
 * then insert. The profile_replacement flag is set from whether the replacement name starts with
 * "PROFILE,", which lets reads exclude profile rows in SQL. Reads pass name sets as array
 * parameters to "= ANY(...)" and turn names back into roles with Role.valueOf.
 */
package de.braretix.permission.persistence.h2;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Table;

import de.braretix.permission.business.config.model.Replacement;
import de.braretix.permission.business.role.model.DirectlyResolvableRole;
import de.braretix.permission.business.role.model.ProfileRole;
import de.braretix.permission.business.role.model.Role;
import de.braretix.permission.persistence.DAOSupport;
import de.braretix.permission.persistence.RoleDAO;
import de.braretix.permission.persistence.SqlBuilder;
import de.braretix.permission.persistence.TransactionSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class H2RoleDAO implements RoleDAO {

    private final DAOSupport          _daoSupport;
    private final TransactionSupport  _transactionSupport;
    private final JdbcTemplate        _jdbcTemplate;

    @Autowired
    public H2RoleDAO(
            final DAOSupport daoSupport,
            final TransactionSupport transactionSupport,
            final JdbcTemplate jdbcTemplate) {
        super();
        _daoSupport = daoSupport;
        _transactionSupport = transactionSupport;
        _jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void storeRoleReplacements(final Table<? extends DirectlyResolvableRole, Role, Boolean> replacements) {
        _transactionSupport.doInTransaction(() -> {
            // Every cell, true or false, is deleted first, so the later insert never duplicates a
            // row. For example, cells (R,A,true) and (R,B,false) delete R/A and R/B, then reinsert
            // only R/A.
            _daoSupport.batchUpdate(
                    "DELETE FROM role_replacement WHERE role = ? AND replacement = ?",
                    replacements.cellSet(),
                            ImmutableList
                            .<Function<Table.Cell, Object>> of(
                                    cell -> ((DirectlyResolvableRole) Preconditions.checkNotNull(cell.getRowKey())).name(),
                                    cell -> ((Role) Preconditions.checkNotNull(cell.getColumnKey())).name()));
            // Only true cells are reinserted. The third parameter is true when the replacement
            // name starts with "PROFILE,", as for a profile role.
            _daoSupport.batchUpdate(
                    "INSERT INTO role_replacement(role, replacement, profile_replacement) VALUES(?,?,?)",
                    replacements.cellSet().stream().filter(Table.Cell::getValue).toList(),
                    ImmutableList.<Function<Table.Cell, Object>> of(
                            cell -> ((DirectlyResolvableRole) Preconditions.checkNotNull(cell.getRowKey())).name(),
                            cell -> ((Role) Preconditions.checkNotNull(cell.getColumnKey())).name(),
                            cell -> ((Role) Preconditions.checkNotNull(cell.getColumnKey())).name()
                                    .startsWith("PROFILE,")));
        });
    }

    @Override
    public void replaceRoleReplacements(final Map<? extends DirectlyResolvableRole, Replacement> replacements) {
        _transactionSupport.doInTransaction(() -> {
            // All rows of each role in the map are removed, so a role mapped to an empty
            // Replacement ends with no rows. Roles absent from the map keep their rows.
            _daoSupport.batchUpdate(
                    "DELETE FROM role_replacement WHERE role = ?",
                    replacements.entrySet(),
                    ImmutableList.<Function<Map.Entry, Object>> of(
                            e -> ((DirectlyResolvableRole) e.getKey()).name()));
            final String sql = "INSERT INTO role_replacement(role, replacement, profile_replacement) VALUES(?,?,?)";
            final List<Object[]> batchArgs = new LinkedList<>();
            // Only the anyOf set is written, and allOf is not stored in this table. The insert
            // goes through JdbcTemplate with one Object[] per (role, replacement) pair.
            replacements.forEach((role, replacement) -> {
                replacement.getAnyOf()
                        .forEach(value -> batchArgs.add(new Object[] {
                                role.name(),
                                value.name(),
                                value.name().startsWith("PROFILE,") }));
            });
            _jdbcTemplate.batchUpdate(sql, batchArgs);
        });
    }

    @Override
    public ImmutableMap<DirectlyResolvableRole, Replacement> getReplacements(
            final Set<? extends DirectlyResolvableRole> roles) {
        return getReplacementsInternal(roles, false);
    }

    @Override
    public ImmutableMap<DirectlyResolvableRole, Replacement> getNonProfileReplacements(
            final Set<? extends DirectlyResolvableRole> roles) {
        return getReplacementsInternal(roles, true);
    }

    /**
     * With filterProfiles set, rows flagged as profile replacements are excluded in SQL rather
     * than after loading.
     */
    private ImmutableMap<DirectlyResolvableRole, Replacement> getReplacementsInternal(
            final Set<? extends DirectlyResolvableRole> roles,
            final boolean filterProfiles) {
        final ImmutableSetMultimap.Builder<DirectlyResolvableRole, Role> allowedRolesBuilder =
                ImmutableSetMultimap.builder();
        final SqlBuilder sql = _daoSupport.prep("SELECT role, replacement " +
                "FROM role_replacement WHERE role = ANY (")//
                .appendParam(roles.stream().map(Role::name).toArray()) //
                .append(") ");
        if (filterProfiles) {
            sql.append("AND not profile_replacement");
        }
        // Each result row adds its (role, replacement) pair to the multimap builder. Duplicate
        // pairs collapse, because it is a set multimap.
        sql.set(rs -> allowedRolesBuilder.put(roleCol(rs), replacementCol(rs)));

        final ImmutableSetMultimap<DirectlyResolvableRole, Role> allowedRoles = allowedRolesBuilder.build();
        // Every requested role gets an entry, including roles with no rows, which get a
        // Replacement over an empty set. An empty input set yields an empty map.
        return roles.stream()
                .collect(ImmutableMap.toImmutableMap(Function.identity(), r -> new Replacement(allowedRoles.get(r))));
    }

    @Override
    public ImmutableSetMultimap<Role, DirectlyResolvableRole> getInverseAllowedReplacements(
            final Set<? extends Role> replacements) {
        // This is the reverse lookup: the result is keyed by replacement, with the roles that list
        // it as values.
        return _daoSupport.prep("SELECT role, replacement " +
                "FROM role_replacement WHERE replacement = ANY (")//
                .appendParam(replacements.stream().map(Role::name).toArray()) //
                .append(")")
                .setMultimap(H2RoleDAO::replacementCol, H2RoleDAO::roleCol);
    }

    /**
     * The cast assumes every stored role name parses to a DirectlyResolvableRole. Any other role
     * type would throw ClassCastException while reading.
     */
    private static DirectlyResolvableRole roleCol(final ResultSet rs) throws SQLException {
        return (DirectlyResolvableRole) Role.valueOf(rs.getString("role"));
    }

    private static Role replacementCol(final ResultSet rs) throws SQLException {
        return Role.valueOf(rs.getString("replacement"));
    }

    @Override
    public ImmutableSet<DirectlyResolvableRole> filterRolesForProfiles(
            final Set<? extends DirectlyResolvableRole> rolesToResolve,
            final Set<ProfileRole> profileRoles) {
        // Returns those roles from rolesToResolve that list at least one of the given profile
        // roles as a replacement.
        return _daoSupport.prep("SELECT role FROM role_replacement WHERE role = ANY (")//
                .appendParam(rolesToResolve.stream().map(Role::name).toArray()) //
                .append(") AND replacement = ANY (")
                .appendParam(profileRoles.stream().map(Role::name).toArray()) //
                .append(")")
                .set(H2RoleDAO::roleCol);
    }

}
