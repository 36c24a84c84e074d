/*
 * Persists the consumed offset for each topic partition in the consumer_offset table through
 * NamedParameterJdbcTemplate. storeOffsets writes a whole map in one JDBC batch, and getOffsets
 * reads offsets back for a set of partition keys.
 */
package de.braretix.permission.persistence.h2;

import com.google.common.collect.ImmutableMap;

import de.braretix.permission.persistence.ConsumerOffsetDAO;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class H2ConsumerOffsetDAO implements ConsumerOffsetDAO {

  private final NamedParameterJdbcTemplate _namedParameterJdbcTemplate;

  @Autowired
  public H2ConsumerOffsetDAO(
      final NamedParameterJdbcTemplate namedParameterJdbcTemplate)
  {
    _namedParameterJdbcTemplate = namedParameterJdbcTemplate;
  }

  @Override
  public void storeOffsets(final Map<String, Long> consumedOffsets) {
    // An empty map returns before the template is called, so no batch with zero parameter sources
    // is sent.
    if (consumedOffsets.isEmpty()) {
      return;
    }
    // H2's MERGE with key(topic_partition) updates the row whose partition matches and inserts one
    // otherwise. Each entry becomes one batch statement and stamps mtime with now(). For example,
    // {"t-0"=5, "t-1"=9} upserts two rows.
    _namedParameterJdbcTemplate.batchUpdate(
        "merge into consumer_offset (topic_partition, consumer_offset, mtime) "
            + "key(topic_partition) "
            + "values(:topic_partition, :offset, now())",
        consumedOffsets.entrySet().stream().map(entry -> new MapSqlParameterSource()
            .addValue("topic_partition", entry.getKey())
            .addValue("offset", entry.getValue())).toArray(SqlParameterSource[]::new));
  }

  @Override
  public ImmutableMap<String, Long> getOffsets(final Set<String> topicPartitions)
  {
    final ImmutableMap.Builder<String, Long> result = ImmutableMap.builder();

    // The template expands the set into one IN placeholder per element. Partitions with no stored
    // row are simply absent from the returned map. If two rows shared one partition key,
    // ImmutableMap.Builder.build would throw.
    _namedParameterJdbcTemplate
        .query(
            "SELECT * FROM consumer_offset WHERE topic_partition IN (:topicPartitions)",
            ImmutableMap.of("topicPartitions", topicPartitions),
            rs -> {result
                .put(rs.getString("topic_partition"),
                    rs.getLong("consumer_offset"));});
    return result.build();
  }
}
