/*
 * Parses and holds a composite item id made of a type, the separator and a plain id. The whole
 * trimmed string is kept and serves equality, hashing, JSON output and toString. The type is
 * resolved through ItemType's cache. Jackson creates instances from strings with valueOf and
 * writes them back with asString.
 */
package de.braretix.permission.business.item.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Composite unique ID for an item consisting of {@link ItemType type} and
 * {@link #getPlainId()} id
 */
@Schema(type = "String")
public final class ItemId
{
	public static final char SEPARATOR = ',';

	/** @see #asString() */
	private final String _id;
	private final ItemType _type;
	private final String _plainId;

	private ItemId(final String id, final ItemType type, final String plainId)
	{
		super();
		_id = id;
		_type = type;
		_plainId = plainId;
	}

	/**
	 * @param id the id from {@link #toString()}
	 */
	@JsonCreator
	public static ItemId valueOf(final String id)
	{
		// Null, empty and whitespace-only input all end up blank here and are rejected.
		final var trimmedId = StringUtils.trimToNull(id);
		if (StringUtils.isBlank(trimmedId))
		{
			throw new IllegalArgumentException("empty string supplied for nonnull method");
		}
		// The split is at the first comma, so the plain id may contain further commas: "doc,a,b"
		// gives type "doc" and plain id "a,b".
		final var comma = trimmedId.indexOf(SEPARATOR);
		switch (comma)
		{
			case -1:
				throw new IllegalArgumentException("item id without comma");
			// A comma at index 0 would leave an empty type.
			case 0:
				throw new IllegalArgumentException("item id without type");
			default:
				// ItemType.get also trims, so " doc" and "doc" resolve to the same type.
				final var type = ItemType.get(trimmedId.substring(0, comma));
				final var plainId = trimmedId.substring(comma + 1);
				if (StringUtils.isBlank(plainId))
				{
					throw new IllegalArgumentException("item id with empty id part");
				}
				// The stored string is the trimmed input as given, not rebuilt from its parts.
				return new ItemId(trimmedId, type, plainId);
		}
	}

	public ItemType getType()
	{
		return _type;
	}

	public String getPlainId()
	{
		return _plainId;
	}

	/**
	 * @see #valueOf(String)
	 */
	@JsonValue
	public String asString()
	{
		return _id;
	}

	@Override
	public String toString()
	{
		return _id;
	}

	@Override
	public int hashCode()
	{
		// Depends only on the full string, which keeps it consistent with equals.
		return getClass().getName().hashCode() ^ _id.hashCode();
	}

	@Override
	public boolean equals(final Object obj)
	{
		// The comparison uses the full string, so ids are equal only when their trimmed texts
		// match exactly.
		return this == obj
			|| obj != null && getClass().equals(obj.getClass()) && Objects.equals(_id, ((ItemId) obj)._id);
	}
}
