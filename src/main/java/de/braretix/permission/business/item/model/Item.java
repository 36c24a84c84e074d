/*
 * Immutable value for an item: its id, an optional parent id and a set of string params. The
 * constructors wrap a null parent in an empty Optional and copy the params into an immutable set.
 * The nested builder collects the same fields step by step and passes them to the constructor in
 * build. Equality and hash code take all three fields into account.
 */
package de.braretix.permission.business.item.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Each permission is based on an item.
 */
public final class Item
{
	private final ItemId _id;
	/**
	 * An empty value marks a root; path building in the service stops climbing here.
	 */
	private final Optional<ItemId> _parentId;
	private final ImmutableSet<String> _params;

	/**
	 * @param id uniquely identify the item.
	 */
	public Item(final ItemId id, @Nullable final ItemId parentId, final Set<String> params)
	{
		super();
		_id = id;
		_parentId = Optional.ofNullable(parentId);
		// The params are copied, so later changes to the caller's set do not reach the item.
		_params = ImmutableSet.copyOf(params);
	}

	/**
	 * @param id uniquely identify the item.
	 */
	public Item(final ItemId id, @Nullable final ItemId parentId)
	{
		this(id, parentId, ImmutableSet.of());
	}

	public ItemId getId()
	{
		return _id;
	}

	/**
	 * @return type of item.
	 * @see #_id
	 */
	public ItemType getType()
	{
		// The type comes from the id, so two items with the same id always share a type.
		return _id.getType();
	}

	/**
	 * @return id of the parent of this item
	 */
	public Optional<ItemId> getParentId()
	{
		return _parentId;
	}

	public ImmutableSet<String> getParams()
	{
		return _params;
	}

	/**
	 * @param id uniquely identify the item.
	 */
	public static ItemBuilder builder(final ItemId id)
	{
		return new ItemBuilder(id);
	}

	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this)
			.add("id", _id)
			.add("parentId", _parentId)
			.add("params", _params)
			.toString();
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		final Item item = (Item) o;
		// Items with the same id but different parents or params are not equal.
		return Objects.equals(_id, item._id) && Objects.equals(_parentId, item._parentId) && Objects.equals(_params,
			item._params);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(_id, _parentId, _params);
	}

	public static final class ItemBuilder
	{
		private final ItemId _itemId;

		@Nullable
		private ItemId _parentId = null;
		/**
		 * Starts empty, so building without adding any params gives an item with no params.
		 */
		private ImmutableSet.Builder<String> _params = ImmutableSet.builder();

		private ItemBuilder(final ItemId itemId)
		{
			super();
			_itemId = itemId;
		}

		public ItemBuilder setParentId(@Nullable final ItemId parentId)
		{
			_parentId = parentId;
			return this;
		}

		public ItemBuilder setParams(final Set<String> params)
		{
			// Starting a new builder throws away params added earlier, which makes this a replace
			// rather than an add.
			_params = ImmutableSet.builder();
			return addParams(params);
		}

		public ItemBuilder addParams(final String... params)
		{
			_params.add(params);
			return this;
		}

		public ItemBuilder addParams(final Iterable<String> params)
		{
			_params.addAll(params);
			return this;
		}

		public Item build()
		{
			// A parent id that was never set stays null and becomes an empty Optional in the
			// constructor.
			return new Item(_itemId, _parentId, _params.build());
		}
	}
}
