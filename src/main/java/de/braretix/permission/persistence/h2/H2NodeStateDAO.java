/*
 * Stores string values under string keys in the node_state table through the DAOSupport query
 * builder. getValueOrStoreDefault relies on getValue to read back whichever value ends up stored.
 */
package de.braretix.permission.persistence.h2;

import com.google.common.base.Preconditions;

import de.braretix.permission.persistence.DAOSupport;
import de.braretix.permission.persistence.NodeStateDAO;
import de.braretix.permission.persistence.RowMapper;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class H2NodeStateDAO implements NodeStateDAO {

  private final DAOSupport _daoSupport;

  @Autowired
  public H2NodeStateDAO(final DAOSupport daoSupport) {
    super();
    _daoSupport = daoSupport;
  }

  @Override
  public @Nullable String getValue(final String key) {
    return _daoSupport.prep()
        .append("SELECT value_col FROM node_state WHERE key_col = ?", key)
        .singleObject(RowMapper.stringCol("value_col"));
  }

  @Override
  public void setValue(final String key, final String value) {
    // A MERGE without a KEY clause makes H2 match rows on the table's primary key, so an existing
    // key gets its value and mtime replaced.
    _daoSupport.prep().append("MERGE INTO node_state(key_col, value_col, mtime)")
        .append("VALUES (?, ?, now())", key, value).update();
  }

  @Override
  public String getValueOrStoreDefault(final String key,
      final String defaultValue)
  {
    // The insert adds the default only when no row has this key, so an existing value is kept.
    // This insert does not set mtime.
    _daoSupport.prep()
        .append("INSERT INTO node_state(key_col, value_col)")
        .append(
            "SELECT ?,? WHERE NOT EXISTS (SELECT 1 FROM node_state WHERE key_col = ?)",
            key, defaultValue, key)
        .update();
    // The value is read back after the conditional insert. checkNotNull throws
    // NullPointerException if that read still yields null.
    return Preconditions.checkNotNull(getValue(key));
  }
}
