/*
 * Collects string-based conversions into one Jackson SimpleModule: each register call adds a
 * serializer that writes the value as a JSON string through the given function, and a deserializer
 * that parses it back. build returns the same module instance that register keeps adding to, not a
 * copy.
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

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.util.StringUtils;

@ParametersAreNonnullByDefault
public class JacksonModuleTypeRegistry implements TypeRegistry {
	private final SimpleModule _module = new SimpleModule();

	@Nonnull
	public SimpleModule build() {
		return _module;
	}

	@Override
	public <T> void register(final Class<T> clz,
			final Function<? super T, String> serializer, final Function<String, ? extends T> deserializer) {
		_module.addSerializer(clz, new StdSerializer<>(clz) {
			private static final long serialVersionUID = 1L;

			@Override
			public void serialize(final T value, final JsonGenerator gen, final SerializerProvider provider)
					throws IOException {
				gen.writeString(serializer.apply(value));
			}
		});
		_module.addDeserializer(clz, new StdDeserializer<T>(clz) {
			private static final long serialVersionUID = 1L;

			@Override
			public T deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
				// Reads the current token as text using the StdDeserializer helper.
				final String value = _parseString(p, ctxt);
				// Empty or whitespace-only text yields null without calling the deserializer, so
				// "" or "  " binds as a null field.
				if (StringUtils.hasText(value)) {
					return deserializer.apply(value);
				}
				return null;
			}
		});
	}
}
