/*
 * Contract for registering a pair that converts a type to and from a string.
 */
package de.braretix.permission.rest.context;

import java.util.function.Function;

public interface TypeRegistry {
  <T> void register(
      Class<T> clz,
      Function<? super T, String> serializer,
      Function<String, ? extends T> deserializer);
}
