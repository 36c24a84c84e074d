/*
 * Supplies a customizer that Spring Boot applies to the JSON mapper builder it creates.
 */
package de.braretix.permission.rest.context;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.springframework.boot.jackson.autoconfigure.JsonMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tools.jackson.datatype.guava.GuavaModule;

@Configuration
public class RestConfiguration {

  /**
   * Registers Guava support and omits null values from JSON output.
   */
  @Bean
  public JsonMapperBuilderCustomizer jacksonCustomizer() {
    return builder -> {
      builder.addModule(new GuavaModule());
      // With NON_NULL value inclusion, a property holding null is dropped. For example, a:null and
      // b:1 are written as {"b":1}.
      builder.changeDefaultPropertyInclusion(inclusions ->
          inclusions.withValueInclusion(JsonInclude.Include.NON_NULL));
    };
  }
}
