/*
 * Registers a Clock bean on the system default time zone, so components can receive it by
 * injection.
 */
package de.braretix.permission.business;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BusinessConfiguration {
    @Bean
    public Clock clock() {
        return Clock.systemDefaultZone();
    }
}
