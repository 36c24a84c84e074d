/*
 * Only when tracing export is enabled, registers a predicate that drops HTTP server request
 * observations for monitoring paths and keeps all others.
 */
package de.braretix.permission;

import io.micrometer.observation.ObservationPredicate;

import jakarta.annotation.Nonnull;

import org.springframework.boot.micrometer.tracing.autoconfigure.ConditionalOnEnabledTracingExport;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.observation.ServerRequestObservationContext;

@Configuration
@ConditionalOnEnabledTracingExport
public class MonitoringConfiguration
{
    @Nonnull
    @Bean
    ObservationPredicate noMonitoringObservations()
    {
        return (name, context) ->
        {
            // Observations with another name, or without a servlet request context, are always
            // kept.
            if (!name.equals("http.server.requests") || !(context instanceof ServerRequestObservationContext serverContext))
                return true;
            // Substring match on the URI path, so /api/internal/monitoring/health is also dropped,
            // since false discards the observation.
            return !serverContext.getCarrier().getRequestURI().contains("/internal/monitoring");
        };
    }
}
