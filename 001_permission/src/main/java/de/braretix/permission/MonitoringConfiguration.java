/*
 * Only when tracing is enabled, registers an observation predicate that drops HTTP server request
 * observations whose URI contains /internal/monitoring and keeps every other observation.
 */
package de.braretix.permission;

import io.micrometer.observation.ObservationPredicate;

import org.springframework.boot.actuate.autoconfigure.tracing.ConditionalOnEnabledTracing;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.observation.ServerRequestObservationContext;

@Configuration
@ConditionalOnEnabledTracing
public class MonitoringConfiguration {
  @Bean
  ObservationPredicate noMonitoringObservations() {
    return (name, context) -> {
      if (name.equals("http.server.requests") && context instanceof ServerRequestObservationContext
          serverContext) {
        // This is a substring match, so any path containing the segment, such as
        // /api/internal/monitoring/health, is dropped as well.
        return !serverContext.getCarrier().getRequestURI().contains("/internal/monitoring");
      }
      return true;
    };
  }
}
