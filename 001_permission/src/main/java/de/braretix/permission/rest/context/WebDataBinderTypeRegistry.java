/*
 * Installs property editors on one WebDataBinder so that request text is parsed into each
 * registered type and into arrays of that type.
 */
package de.braretix.permission.rest.context;

import java.beans.PropertyEditorSupport;
import java.lang.reflect.Array;
import java.util.function.Function;

import org.springframework.util.StringUtils;
import org.springframework.web.bind.WebDataBinder;

public class WebDataBinderTypeRegistry implements TypeRegistry {
  private final WebDataBinder _dataBinder;

  public WebDataBinderTypeRegistry(final WebDataBinder dataBinder) {
    _dataBinder = dataBinder;
  }

  @Override
  public <T> void register(
      final Class<T> clz,
      final Function<? super T, String> serializer,
      final Function<String, ? extends T> deserializer) {
    _dataBinder.registerCustomEditor(
        clz,
        new PropertyEditorSupport() {
          @Override
          public void setAsText(String text) {
            // Blank or empty text binds as null rather than being passed to the deserializer.
            if (StringUtils.hasText(text)) {
              setValue(deserializer.apply(text));
            } else {
              setValue(null);
            }
          }
        });
    // a single text value bound to an array parameter becomes a one-element array
    Class<?> arrayType = Array.newInstance(clz, 0).getClass();
    _dataBinder.registerCustomEditor(
        arrayType,
        new PropertyEditorSupport() {
          @SuppressWarnings("unchecked")
          @Override
          public void setAsText(String text) throws IllegalArgumentException {
            if (StringUtils.hasText(text)) {
              // Creating a real array of the component type makes the cast hold; text "abc"
              // becomes a one-element array holding the deserializer's result for "abc".
              T[] array = (T[]) Array.newInstance(clz, 1);
              array[0] = deserializer.apply(text);
              setValue(array);
            } else {
              setValue(null);
            }
          }
        });
  }
}
