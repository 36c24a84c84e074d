/*
 * Installs string conversions as property editors on one Spring WebDataBinder so that request
 * parameters bind to custom types. Each register call adds two editors, one for the type and one
 * for its array type, and blank text binds null in both.
 */
package de.braretix.permission.rest.context;

import java.beans.PropertyEditorSupport;
import java.lang.reflect.Array;
import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.util.StringUtils;
import org.springframework.web.bind.WebDataBinder;

@ParametersAreNonnullByDefault
public class WebDataBinderTypeRegistry implements TypeRegistry {

	private final WebDataBinder _dataBinder;

	public WebDataBinderTypeRegistry(final WebDataBinder dataBinder) {
		_dataBinder = dataBinder;
	}

	@Override
	public <T> void register(final Class<T> clz,
			final Function<? super T, String> serializer, final Function<String, ? extends T> deserializer) {
		// Only setAsText is overridden, so the serializer function goes unused here and getAsText
		// falls back to the value's toString.
		_dataBinder.registerCustomEditor(clz, new PropertyEditorSupport() {
			@Override
			public void setAsText(final String text) {
				if (StringUtils.hasText(text)) {
					setValue(deserializer.apply(text));
				}
				else {
					setValue(null);
				}
			}
		});

		// also bind a single text value to a one-element array of the type
		final Class<?> arrayType = Array.newInstance(clz, 0).getClass();
		_dataBinder.registerCustomEditor(arrayType, new PropertyEditorSupport() {
			@SuppressWarnings("unchecked")
			@Override
			public void setAsText(final String text) throws IllegalArgumentException {
				if (StringUtils.hasText(text)) {
					// Array.newInstance gives an array of the real component class, so the
					// unchecked cast to T[] holds.
					final T[] a = (T[]) Array.newInstance(clz, 1);
					a[0] = deserializer.apply(text);
					setValue(a);
				}
				else {
					setValue(null);
				}
			}
		});
	}
}
