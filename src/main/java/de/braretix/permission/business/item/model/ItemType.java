/*
 * Interns item types. get trims and checks the name, then returns the instance held in a
 * size-bounded Guava loading cache, creating it on first request. Once more distinct names than
 * TOTAL_EXPECTED are requested, entries are evicted and a warning is logged. A later request for
 * an evicted name gets a new instance. Equality compares names, so old and new instances still
 * match.
 */
package de.braretix.permission.business.item.model;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the type of permission protected entity. It is the type part of an
 * {@link ItemId}, see {@link ItemId#getType()}.
 */
public final class ItemType
{
	public static final long TOTAL_EXPECTED = 100L;
	private static final Logger LOG = LoggerFactory.getLogger(ItemType.class);
	/**
	 * The size bound of TOTAL_EXPECTED entries is what triggers eviction and the warning below.
	 */
	private static final LoadingCache<String, ItemType> CACHE = CacheBuilder.newBuilder()
		.maximumSize(TOTAL_EXPECTED)
		.removalListener((final RemovalNotification<String, ItemType> notification) -> {
			// Only evictions log a warning; explicit removals and replacements do not.
			if (notification.wasEvicted())
			{
				LOG.warn("unexpected removal from cache: {} {}", notification.getCause(), notification);
			}
		})
		.build(new CacheLoader<>()
		{
			@Override
			public ItemType load(final String name)
			{
				// This runs only on a cache miss, so repeated gets for one name return the same
				// instance while it stays cached.
				return new ItemType(name);
			}
		});

	private final String _itemType;

	private ItemType(final String itemType)
	{
		super();
		_itemType = itemType;
	}

	public static ItemType get(final String key)
	{
		// A null key fails here with a NullPointerException before trimming.
		final String trimmedKey = Preconditions.checkNotNull(key).trim();
		if (trimmedKey.isEmpty())
		{
			throw new IllegalArgumentException("empty item type is not allowed");
		}
		// The loader throws no checked exception, so getUnchecked is enough.
		return CACHE.getUnchecked(trimmedKey);
	}

	public String asString()
	{
		return _itemType;
	}

	@Override
	public String toString()
	{
		return _itemType;
	}

	@Override
	public int hashCode()
	{
		return getClass().getName().hashCode() ^ _itemType.hashCode();
	}

	@Override
	public boolean equals(final Object obj)
	{
		return this == obj
			|| obj != null && getClass().equals(obj.getClass()) && Objects.equals(_itemType, ((ItemType) obj)._itemType);
	}
}
