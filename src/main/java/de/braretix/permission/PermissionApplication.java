/*
 * Starts the Spring Boot application with the given arguments, excluding the composite meter
 * registry auto-configuration so Spring Boot does not set it up.
 */
package de.braretix.permission;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.micrometer.metrics.autoconfigure.CompositeMeterRegistryAutoConfiguration;

/**
 * The main entry point of the application.
 */
@SpringBootApplication(exclude=CompositeMeterRegistryAutoConfiguration.class)
public class PermissionApplication {
    public static void main(final String[] args) {
        new SpringApplicationBuilder(PermissionApplication.class).run(args);
    }
}
