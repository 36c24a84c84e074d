/*
 * Loads, upserts and deletes items and their parameter lists across the item and item_param
 * tables. Reads join the two tables and fold the rows back into one Item per id. Writes run the
 * item upsert, the parameter delete and the parameter re-insert inside one TransactionSupport
 * transaction. IDs go to SQL as strings through toParam.
 */
package de.braretix.permission.persistence.h2;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import de.braretix.permission.business.item.model.Item;
import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.persistence.ItemDAO;
import de.braretix.permission.persistence.TransactionSupport;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class H2ItemDAO implements ItemDAO {

  private final NamedParameterJdbcTemplate _namedParameterJdbcTemplate;
  private final TransactionSupport _transactionSupport;

  @Autowired
  public H2ItemDAO(
      final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
      final TransactionSupport transactionSupport)
  {
    _namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    _transactionSupport = transactionSupport;
  }

  @Override
  public ImmutableMap<ItemId, Item> getByIds(final Set<ItemId> itemIds) {
    if (itemIds.isEmpty()) {
      return ImmutableMap.of();
    }
    // Builders are keyed by id because the outer join returns one row per parameter. An item with
    // params x and y gives two rows that feed the same builder. An item without params gives one
    // row with a null param.
    final Map<ItemId, Item.ItemBuilder> itemBuilderMap = new HashMap<>();
    _namedParameterJdbcTemplate.query(""
            + "SELECT i.id, i.parent_id, p.param "
            + "FROM item i LEFT OUTER JOIN item_param p ON i.id = p.item_id "
            + "WHERE i.id IN (:ids)",
        Collections.singletonMap("ids", toParam(itemIds.stream())),
        rs -> {
          final Item.ItemBuilder itemBuilder =
              itemBuilderMap
                  .computeIfAbsent(ItemId.valueOf(rs.getString("id")),
                      Item::builder);
          final String parentIdString = rs.getString("parent_id");
          // A null or blank parent_id leaves the builder's parent unset rather than building an
          // ItemId from it.
          if (StringUtils.isNotBlank(parentIdString)) {
            itemBuilder.setParentId(ItemId.valueOf(parentIdString));
          }
          final String param = rs.getString("param");
          // A null here comes from the outer join finding no item_param row, so nothing is added.
          if (param != null) {
            itemBuilder.addParams(param);
          }
        });
    // Only ids that matched a row appear, so requested ids missing from the table are left out of
    // the map.
    return ImmutableMap
        .copyOf(Maps.transformValues(itemBuilderMap, Item.ItemBuilder::build));
  }

  @Override
  public void storeItems(final List<Item> items) {
    if (items.isEmpty()) {
      return;
    }
    // All three statements share one transaction. A failure after the delete therefore cannot
    // leave items stripped of their params.
    _transactionSupport.doInTransaction(() -> {
      final SqlParameterSource[] itemBatch = items
          .stream()
          .map(
              item -> new MapSqlParameterSource()
                  .addValue("id", item.getId().asString())
                  .addValue("parent_id",
                      item.getParentId().map(ItemId::asString).orElse(null)))
          .toArray(SqlParameterSource[]::new);
      // The upsert is keyed on id, so existing items get their parent_id and mtime overwritten. An
      // absent parent is stored as SQL NULL.
      _namedParameterJdbcTemplate.batchUpdate(""
              + "merge into item (id, parent_id, mtime) "
              + "key(id) "
              + "values(:id, :parent_id, now())",
          itemBatch);

      // recreate item params from scratch
      _namedParameterJdbcTemplate.update(
          "DELETE FROM item_param WHERE item_id in (:item_id)",
          Collections
              .singletonMap("item_id",
                  toParam(items.stream().map(Item::getId))));

      // Each item-param pair becomes one insert row. Two items with 2 and 0 params yield 2 rows.
      final SqlParameterSource[] itemParams = items
          .stream()
          .flatMap(
              item -> item.getParams().stream()
                  .map(
                      param -> new MapSqlParameterSource("item_id",
                          item.getId().asString()).addValue("param", param)))
          .toArray(SqlParameterSource[]::new);
      // When no item has params, the insert batch is skipped, but the delete above has still
      // cleared their old params.
      if (itemParams.length == 0) {
        return;
      }
      _namedParameterJdbcTemplate.batchUpdate(""
              + "insert into item_param (item_id, param, mtime) "
              + "values(:item_id, :param, now())",
          itemParams);
    });
  }

  @Override
  public void deleteItems(final Set<ItemId> itemIds) {
    if (itemIds.isEmpty()) {
      return;
    }
    // Only rows in item are removed by this statement.
    _namedParameterJdbcTemplate.update("delete from item where id in (:ids)",
        Collections.singletonMap("ids", toParam(itemIds.stream())));
  }

  /**
   * Collecting into a set drops duplicate ids before they reach an IN list.
   */
  private ImmutableSet<String> toParam(final Stream<ItemId> itemIds) {
    return itemIds.map(ItemId::asString).collect(ImmutableSet.toImmutableSet());
  }

}
