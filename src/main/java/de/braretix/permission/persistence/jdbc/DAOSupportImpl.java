/*
 * Runs SQL through a Spring JdbcTemplate, either as a batch update built from parameter objects or
 * through a builder that gathers SQL text and positional parameters. prep() returns a fresh
 * builder, append calls concatenate fragments and collect their parameters in order, and query,
 * forEachRow or update then runs the assembled statement with ListPreparedStatementSetterImpl
 * binding the values. Running the builder does not clear its text or parameters, so it can be run
 * again with the same statement.
 */
package de.braretix.permission.persistence.jdbc;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.braretix.permission.persistence.DAOSupport;
import de.braretix.permission.persistence.SqlBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;

@Repository
public class DAOSupportImpl implements DAOSupport {

  private final JdbcTemplate _jdbcTemplate;

  public DAOSupportImpl(JdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  @Override
  public <T> int[] batchUpdate(
      String sql, Iterable<? extends T> params, Iterable<? extends Function<? super T, ?>> rowFunctions) {
    // Each element of params becomes one argument row by applying every row function to it in
    // order. For example, two elements and functions [id, name] give two Object arrays of length
    // 2. rowFunctions is iterated once per element, so it must be re-iterable.
    ImmutableList<Object[]> batchArgs =
        Streams.stream(params)
            .map(v -> Streams.stream(rowFunctions).map(f -> f.apply(v)).toArray())
            .collect(ImmutableList.toImmutableList());
    return _jdbcTemplate.batchUpdate(sql, batchArgs);
  }

  @Override
  public SqlBuilder prep() {
    return new SqlBuilderImpl();
  }

  private final class SqlBuilderImpl implements SqlBuilder {

    final StringBuilder _sql = new StringBuilder();
    final ArrayList<Object> _params = new ArrayList<>();

    @Override
    public SqlBuilder append(String sql, Object... params) {
      _sql.append(sql);
      // Parameters accumulate in call order so they line up with the placeholders in the
      // concatenated SQL. A fragment passed with no parameters adds none.
      Collections.addAll(_params, params);
      return this;
    }

    private PreparedStatementSetter params() {
      // The setter keeps this builder's live list, so it binds whatever has been appended up to
      // the moment of the run.
      return new ListPreparedStatementSetterImpl(_params);
    }

    private String sql() {
      return _sql.toString();
    }

    @Override
    public <T> @Nullable T query(ResultSetExtractor<T> resultSetExtractor) {
      return _jdbcTemplate.query(sql(), params(), resultSetExtractor);
    }

    @Override
    public void forEachRow(RowCallbackHandler rowCallbackHandler) {
      _jdbcTemplate.query(sql(), params(), rowCallbackHandler);
    }

    @Override
    public int update() {
      return _jdbcTemplate.update(sql(), params());
    }
  }
}
