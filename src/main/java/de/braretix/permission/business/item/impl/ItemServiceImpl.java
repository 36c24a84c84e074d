/*
 * Passes storing and deleting straight to the DAO, and builds ancestor paths itself in two phases.
 * First it fetches the requested ids, then the parents of what was returned, round by round, until
 * no parent is left that has not been asked for. Then it walks every loaded item up through the
 * in-memory map to its root and records that chain under the item's id.
 */
package de.braretix.permission.business.item.impl;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;

import de.braretix.permission.business.item.ItemService;
import de.braretix.permission.business.item.model.Item;
import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.persistence.ItemDAO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ItemServiceImpl implements ItemService
{
	private final ItemDAO _dao;

	@Autowired
	public ItemServiceImpl(final ItemDAO itemDAO)
	{
		_dao = itemDAO;
	}

	@Override
	public void storeItems(final List<Item> items)
	{
		_dao.storeItems(items);
	}

	@Override
	public void deleteItems(final Set<ItemId> itemIds)
	{
		_dao.deleteItems(itemIds);
	}

	@Override
	public ImmutableListMultimap<ItemId, Item> getPaths(final Set<ItemId> itemIds)
	{
		// Ids still to be fetched; this empties the moment a round finds no new parent, which ends
		// the loop.
		final Set<ItemId> missing = new HashSet<>(itemIds);
		final Set<ItemId> loaded = new HashSet<>();
		final var allItems = new HashMap<ItemId, Item>();

		// load the items and all their ancestors, one level per round
		while (!missing.isEmpty())
		{
			final Map<ItemId, Item> byId = _dao.getByIds(ImmutableSet.copyOf(missing));
			allItems.putAll(byId);
			// The whole request is marked as loaded, including ids the DAO did not return, so an
			// unknown id is never asked for twice.
			loaded.addAll(missing);
			missing.clear();

			// Example: requesting {C}, where C's parent is B and B's parent is the root A, takes
			// three rounds that fetch {C}, then {B}, then {A}.
			for (final var item : byId.values())
			{
				item.getParentId().ifPresent(parentId -> {
					if (!loaded.contains(parentId))
					{
						missing.add(parentId);
					}
				});
			}
		}

		// for each item, collect the path from the root down to the item
		final var result = ImmutableListMultimap.<ItemId, Item> builder();
		// Paths are built for every loaded item, ancestors included, so the example also yields
		// entries for A and B.
		for (final var item : allItems.values())
		{
			final var items = new LinkedList<Item>();
			var currentItem = item;
			do
			{
				// Adding at the front while climbing leaves the list in root-first order, so C's
				// path is [A, B, C].
				items.addFirst(currentItem);
				final Optional<ItemId> currentId = currentItem.getParentId();
				// A path is only emitted once a root is reached, so an item whose chain stops at a
				// parent the DAO did not return gets no entry.
				if (!currentId.isPresent())
				{
					result.putAll(item.getId(), items);
				}
				// At the root the lookup uses a null key, which a HashMap answers with null, and
				// that ends the walk.
				currentItem = allItems.get(currentId.orElse(null));
			}
			while (currentItem != null);
		}

		return result.build();
	}
}
