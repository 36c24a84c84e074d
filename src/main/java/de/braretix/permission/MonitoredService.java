package de.braretix.permission;

import java.util.Optional;

/**
 * A service that reports its health: {@code getError()} returns an error message if something is
 * wrong, otherwise an empty result.
 */
@FunctionalInterface
public interface MonitoredService {
    /**
     * Defaults to the implementing class's simple name; override it for a stable label.
     */
    default String getName() {
        return getClass().getSimpleName();
    }

    Optional<String> getError();
}
