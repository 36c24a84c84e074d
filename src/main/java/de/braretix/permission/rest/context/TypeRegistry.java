package de.braretix.permission.rest.context;

import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Interface how to register custom types, so that they work with
 * Spring's REST-Controllers.
 *
 */
@ParametersAreNonnullByDefault
public interface TypeRegistry {

	/**
	 * Registers a type so that it works with web forms and Jackson JSON.
	 *
	 * @param clz - the type to register as Java class
	 * @param serializer - a function that serializes an object instance into a string
	 * @param deserializer - a function that deserializes a string into an object instance
	 * @param <T> - the Java type to register
	 *
	 */
	<T> void register(final Class<T> clz,
			final Function<? super T, String> serializer,
			final Function<String, ? extends T> deserializer);
}
