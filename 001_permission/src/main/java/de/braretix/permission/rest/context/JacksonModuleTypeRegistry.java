/*
 * Collects string-based serializer and deserializer pairs into one Jackson module, so each
 * registered class is written as a JSON string and read back from one. Callers register their
 * types first and then call build to get the module for an ObjectMapper.
 */
package de.braretix.permission.rest.context;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.springframework.util.StringUtils;

public class JacksonModuleTypeRegistry implements TypeRegistry {
  private final SimpleModule _module = new SimpleModule();

  /**
   * Returns the same module instance on every call rather than a copy.
   */
  public SimpleModule build() {
    return _module;
  }

  @Override
  public <T> void register(final Class<T> clz, Function<? super T, String> serializer, Function<String, ? extends T> deserializer) {
    _module.addSerializer(clz, new StdSerializer<>(clz) {
      private static final long serialVersionUID = 1L;

      @Override
      public void serialize(T value, JsonGenerator gen, SerializerProvider provider)
          throws IOException {
        gen.writeString(serializer.apply(value));
      }
    });
    _module.addDeserializer(clz, new StdDeserializer<T>(clz) {
      private static final long serialVersionUID = 1L;

      @Override
      public @Nullable T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String value = _parseString(p, ctxt);
        // Empty or whitespace-only text yields null, so the deserializer function only sees text
        // with at least one non-blank character.
        if (StringUtils.hasText(value)) {
          return deserializer.apply(value);
        } else {
          return null;
        }
      }
    });
  }
}
