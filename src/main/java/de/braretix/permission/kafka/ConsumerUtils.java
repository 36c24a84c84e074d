/*
 * Turns the JSON value of a Kafka record into a Replacement. Two shapes are accepted. A bare list
 * (or single string) becomes the anyOf set. An object can carry anyOf/allOf, or the older keys
 * allowed/required. Each entry is read as a string, trimmed and converted with Role.valueOf, and
 * entries that yield nothing are dropped.
 */
package de.braretix.permission.kafka;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.braretix.permission.business.config.model.Replacement;
import de.braretix.permission.business.role.model.Role;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;

public final class ConsumerUtils {

    private ConsumerUtils() {
        super();
    }

    public static Replacement parseReplacement(@Nullable final JsonNode expr) {
        // A null node, an array or a plain string is read with no key and fills only the anyOf set
        // through the one-argument constructor. Any other node is treated as an object with named
        // keys.
        if ((expr == null) || expr.isArray() || expr.isString()) {
            return new Replacement(parseRoleSet(expr, null));
        }
        return new Replacement(
                parseRoleSets(expr, "anyOf", "allowed"),
                parseRoleSets(expr, "allOf", "required"));
    }

    /**
     * Entries under the current key and the legacy key are merged. A role listed under both
     * appears once, because the result is a set.
     */
    private static ImmutableSet<Role> parseRoleSets(final JsonNode expr, final String key, final String legacyKey) {
        return ImmutableSet.<Role> builder()
                .addAll(parseRoleSet(expr, key))
                .addAll(parseRoleSet(expr, legacyKey))
                .build();
    }

    /**
     * If trimToNull returns null for a blank string, the Optional becomes empty and the entry is
     * filtered out. For example, an element "  " contributes no role.
     */
    private static ImmutableSet<Role> parseRoleSet(@Nullable final JsonNode expr, @Nullable final String key) {
        return Streams.stream(AbstractKafkaConsumer.parseArrayLike(expr, key))
                .map(jsonNode -> AbstractKafkaConsumer.parseString(jsonNode, null)
                        .map(StringUtils::trimToNull)
                        .map(Role::valueOf))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(ImmutableSet.toImmutableSet());
    }

}
