package de.braretix.permission.persistence;

import com.google.common.collect.ImmutableMap;

import de.braretix.permission.business.item.model.Item;
import de.braretix.permission.business.item.model.ItemId;

import java.util.List;
import java.util.Set;

/**
 * getByIds may return fewer entries than IDs were requested. Callers must treat a missing key as
 * an item that could not be resolved.
 */
public interface ItemDAO
{
   /**
    * Stores the given items in the database.
    *
    * @param items
    *           Items to store.
    */
   void storeItems( List<Item> items );

   /**
    * Deletes item with the given IDs
    *
    * @param itemIds
    *           IDs of the items to delete.
    */
   void deleteItems( Set<ItemId> itemIds );

   /**
    * Retrieves items with the given IDs from the persistence layer.
    *
    * @param itemIds
    *           The IDs to resolve to items.
    * @return All {@link Item}s that could be retrieved with the given IDs. If an ID could not be resolved, then no
    * {@link Item} will be present for it.
    */
   ImmutableMap<ItemId, Item> getByIds( Set<ItemId> itemIds );
}
