/*
 * Declares the item operations: storing items, deleting them by id, and resolving items into
 * root-first ancestor paths grouped by item id.
 */
package de.braretix.permission.business.item;

import com.google.common.collect.ImmutableListMultimap;

import de.braretix.permission.business.item.model.Item;
import de.braretix.permission.business.item.model.ItemId;

import java.util.List;
import java.util.Set;

public interface ItemService
{

	void storeItems(final List<Item> itemToCreate);

	void deleteItems(final Set<ItemId> itemToDelete);

	/**
	 * Each key maps to the list of items from a root down to the item with that id.
	 */
	ImmutableListMultimap<ItemId, Item> getPaths(final Set<ItemId> itemIds);

}
