package de.braretix.permission.rest.context;

import java.util.Collection;

import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfiguration implements WebMvcConfigurer {

  @Override
  public void addFormatters(final FormatterRegistry registry) {
    // a single string is kept as one value instead of being split at commas
    registry.removeConvertible(String.class, Collection.class);
    // Same for arrays. Without this, "a,b" would bind as two elements.
    registry.removeConvertible(String.class, Object[].class);
    // Wraps the whole string as one element, for example "a,b" becomes ["a,b"].
    registry.addConverter(String.class, String[].class, (source) -> new String[] {source});
  }
}
