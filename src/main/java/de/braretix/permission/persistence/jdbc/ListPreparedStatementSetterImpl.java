/*
 * Binds a list of values to a PreparedStatement's positional parameters for Spring's JdbcTemplate.
 * setValues walks the list and passes each value with its position to doSetValue, which delegates
 * to StatementCreatorUtils. cleanupParameters lets that utility release resources held by the same
 * values after the statement has run.
 */
package de.braretix.permission.persistence.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.ListIterator;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.ParameterDisposer;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCreatorUtils;

/**
 * {@link PreparedStatementSetter} which sets the values from a list.
 */
public class ListPreparedStatementSetterImpl implements PreparedStatementSetter, ParameterDisposer {

  private final List<?> _params;

  public ListPreparedStatementSetterImpl(List<?> params) {
    _params = params;
  }

  @Override
  public void setValues(PreparedStatement ps) throws SQLException {
    ListIterator<?> it = _params.listIterator();
    while (it.hasNext()) {
      // nextIndex is read before next() advances the iterator, so the first element binds at
      // position 1, as JDBC positions start at 1.
      doSetValue(ps, it.nextIndex() + 1, it.next());
    }
  }

  private static void doSetValue(
      PreparedStatement ps, int parameterPosition, @Nullable Object argValue) throws SQLException {
    // A SqlParameterValue carries an explicit SQL type and its wrapped value is bound. Any other
    // value, including null, goes in with TYPE_UNKNOWN, and the type is inferred.
    if (argValue instanceof SqlParameterValue paramValue) {
      StatementCreatorUtils.setParameterValue(
          ps, parameterPosition, paramValue, paramValue.getValue());
    } else {
      StatementCreatorUtils.setParameterValue(
          ps, parameterPosition, SqlTypeValue.TYPE_UNKNOWN, argValue);
    }
  }

  @Override
  public void cleanupParameters() {
    StatementCreatorUtils.cleanupParameters(_params);
  }
}
