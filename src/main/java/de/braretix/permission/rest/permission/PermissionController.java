/*
 * Exposes the permission service over HTTP by turning each request into a call on one of three
 * collaborators: the consumer offset service for waiting on consumed offsets, the permission
 * resolver for the has, have and visibility queries, and the inverse resolver for search roles.
 * Nullable request sets go through toSafeSet first, so a missing body or parameter behaves like an
 * empty set. Bulk endpoints that must answer for every requested key go through multimapToMap. The
 * visibility endpoints refuse to answer until the initial offsets are consumed, and /have rejects
 * oversized requests while /has only logs them.
 */
package de.braretix.permission.rest.permission;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import de.braretix.permission.business.AuthorizationResult;
import de.braretix.permission.business.InversePermissionResolver;
import de.braretix.permission.business.PermissionResolver;
import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.business.offsets.ConsumerOffsetService;
import de.braretix.permission.business.role.model.ApiRole;
import de.braretix.permission.business.role.model.SearchRole;
import de.braretix.permission.rest.BadRequestException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Tag(name = "Permission")
public class PermissionController {

    /**
     * Package-visible limits used in three places: the /have endpoint description,
     * checkHaveLimits, and the warning threshold in logExpensiveHasRequest.
     */
    static final int MAX_USERS_PER_REQUEST = 500;
    static final int MAX_RESOLUTIONS_PER_REQUEST = 5000;
    /**
     * Caps how many requested api roles a warning lists, so a huge request does not produce a huge
     * log line.
     */
    private static final int LOGGED_ROLES_SAMPLE_SIZE = 20;

    private static final Logger LOG = LoggerFactory.getLogger(PermissionController.class);

    /**
     * Each field is set once by the constructor and used only for delegation; the controller keeps
     * no request state between calls.
     */
    private final ConsumerOffsetService _consumerOffsetService;
    private final PermissionResolver _permissionResolver;
    private final InversePermissionResolver _inversePermissionResolver;

    @Autowired
    public PermissionController(final ConsumerOffsetService consumerOffsetService,
        final PermissionResolver permissionResolver,
        final InversePermissionResolver inversePermissionResolver) {
        _consumerOffsetService = consumerOffsetService;
        _permissionResolver = permissionResolver;
        _inversePermissionResolver = inversePermissionResolver;
    }

    /**
     * Maps.toMap gives every requested key an entry, so keys the multimap lacks map to an empty
     * set rather than being left out of the response.
     */
    private static <K, V> Map<K, Set<V>> multimapToMap(
        final Set<K> keys, final SetMultimap<K, V> multimap) {
        return Maps.toMap(keys, multimap::get);
    }

    /**
     * Transforms the set so it does not contain any null elements. If
     * {@code value} is {@code null} return empty set.
     */
    private static <T> Set<T> toSafeSet(final @Nullable Set<T> value) {
        // Sets.filter returns a filtered view of the input rather than a copy; callers that need a
        // fixed set or a cheap size() copy it first.
        return Optional.ofNullable(value)
                       .map(s -> Sets.filter(s, Objects::nonNull))
                       .orElse(ImmutableSet.of());
    }

    @GetMapping("/error")
    @Operation(description = "tests error handling")
    public String error() {
        // IllegalArgumentException carries no @ResponseStatus, so this always goes through the
        // catch-all handler and yields a 500 with an error uid.
        throw new IllegalArgumentException("FAIL!");
    }

    /**
     * Single-offset wait. Topic comes from the path, partition and offset are required query
     * parameters, and the timeout defaults to 1000 ms.
     */
    @GetMapping("/consumerOffsets/waitFor/{topic}")
    @Operation(description = "Wait for the consumption of the given offset and "
        + "partition in the given topic until timeout is reached. Returns "
        + "whether the offset was consumed.")
    public boolean waitForConsumption(
        @PathVariable final String topic,
        @RequestParam final int partition,
        @RequestParam final long offset,
        @RequestParam(defaultValue = "1000")
        @Parameter(description = "Timeout in ms to wait for consumption.")
        final long timeout
    ) {
        // The boolean from isConsumed is returned unchanged as the response body.
        return _consumerOffsetService.isConsumed(
                topic, partition, offset, timeout);
    }

    /**
     * Request body of the bulk wait. ServiceTestSupport builds the offsets keys as topic, "-",
     * partition, with the highest offset per key. A null timeout selects the endpoint's default.
     */
    public static class WaitForConsumptionParams {
        @JsonProperty(value = "offsets", required = true)
        public Map<String, Long> _offsets;
        @JsonProperty("timeout")
        public @Nullable Long _timeout;

        /**
         * The constructor and the public fields carry the same JSON names, so the same body shape
         * is read and written.
         */
        @JsonCreator
        public WaitForConsumptionParams(
                @JsonProperty(value = "offsets", required = true)
                final Map<String, Long> offsets,
                @JsonProperty("timeout")
                final @Nullable Long timeout) {
            _offsets = offsets;
            _timeout = timeout;
        }
    }

    @PostMapping("/consumerOffsets/waitFor")
    @Operation(description =
            "Wait for the consumption of the given offsets in the given "
            + "topic-partitions until timeout is reached. "
            + "Returns whether the offset was consumed.")
    public boolean waitForConsumption(
            @RequestBody final WaitForConsumptionParams params) {
        // The bulk variant waits 100 ms by default, unlike the 1000 ms default of the
        // single-offset GET endpoint.
        long defaultTimeoutInMs = 100L;
        // Example: {"offsets": {"t-0": 5}} with no timeout waits up to 100 ms for offset 5 of
        // partition 0 in topic t.
        return _consumerOffsetService.isConsumed(
                params._offsets, params._timeout != null
                                     ? params._timeout
                                     : defaultTimeoutInMs);
    }

    /**
     * Single-role check. The answer is one AuthorizationResult rather than a map.
     */
    @GetMapping("/has/{roleToResolve}")
    @Operation(description = "Returns OK if at least one of the given user roles"
        + " has the requested role.")
    public AuthorizationResult has(
        @Parameter(name = "A role which can be resolved: It should contain an item id "
                    + "or shouldn't need an item id. Therefore roles with wildcards are not allowed.")
        @PathVariable
        final @Nullable ApiRole roleToResolve,
        @Parameter(name = "Roles of the user. If asking for a user, you supply only its profile "
                    + "role. Not logged in users should supply an empty set. If you want to see an "
                    + "object in the view of a specific role, supply it here.")
        @RequestParam(required = false) final @Nullable Set<SearchRole> userRoles) {

        // The path variable is declared nullable, so it is checked before the role is wrapped in a
        // set for the bulk resolver.
        ApiRole role = BadRequestException.checkNotNull(roleToResolve);
        // A missing userRoles parameter becomes an empty set, which the parameter description says
        // stands for a user who is not logged in.
        ImmutableMap<ApiRole, AuthorizationResult> resolved =
            _permissionResolver.resolve(
                ImmutableSet.of(role), toSafeSet(userRoles));
        // Falls back to NOT_ALLOWED when the resolver returns no entry for the requested role.
        return Preconditions.checkNotNull(resolved.getOrDefault(
            role, AuthorizationResult.NOT_ALLOWED));
    }

    /**
     * Same JSON shape as HaveParams. Here the user roles are one user's roles, not one role per
     * user.
     */
    public static class HasParams {
        @JsonProperty(value = "rolesToResolve", required = true)
        public Set<ApiRole> _rolesToResolve;
        @JsonProperty("userRoles")
        public @Nullable Set<SearchRole> _userRoles;

        @JsonCreator
        public HasParams(
                @JsonProperty(value = "rolesToResolve", required = true)
                final Set<ApiRole> rolesToResolve,
                @JsonProperty("userRoles")
                final @Nullable Set<SearchRole> userRoles) {
            _rolesToResolve = rolesToResolve;
            _userRoles = userRoles;
        }
    }

    @PostMapping("/has")
    @Operation(
        description = "Returns OK for each role if at least one of the given"
            + " user roles has the requested role. (bulked version)")
    public Map<ApiRole, AuthorizationResult> has(
        @RequestBody final HasParams params,
        @Parameter(hidden = true)
        @RequestHeader(value = "User-Agent", required = false)
        final @Nullable String userAgent) {
        // These sets stay filtered views and are not copied, so every size() in the log check
        // walks the underlying set again.
        Set<ApiRole> rolesToResolve = toSafeSet(params._rolesToResolve);
        Set<SearchRole> userRoles = toSafeSet(params._userRoles);
        // Only logs; unlike /have, expensive bulk requests are never rejected here.
        logExpensiveHasRequest(rolesToResolve, userRoles, userAgent);
        // The resolver's map is returned as it is. Unlike the single-role GET, no NOT_ALLOWED
        // default is filled in for missing roles.
        return _permissionResolver.resolve(rolesToResolve, userRoles);
    }

    private static void logExpensiveHasRequest(
        final Set<ApiRole> rolesToResolve,
        final Set<SearchRole> userRoles,
        final @Nullable String userAgent) {
        // The long cast keeps the product from overflowing int. Math.max counts an empty userRoles
        // set as one, so 6000 roles with no user roles still exceed 5000 and are logged.
        if ((long) rolesToResolve.size() * Math.max(1, userRoles.size()) > MAX_RESOLUTIONS_PER_REQUEST) {
            // Logs the user agent with the sizes and up to LOGGED_ROLES_SAMPLE_SIZE requested
            // roles, so the calls can be traced to their source.
            LOG.warn(
                "expensive has request from user agent {}: {} user roles, {} api"
                    + " roles, first {}: {}",
                userAgent,
                userRoles.size(),
                rolesToResolve.size(),
                LOGGED_ROLES_SAMPLE_SIZE,
                rolesToResolve.stream()
                              .limit(LOGGED_ROLES_SAMPLE_SIZE)
                              .collect(ImmutableList.toImmutableList()));
        }
    }

    /**
     * Body of /have. Each element of userRoles stands for one user, typically that user's profile
     * role.
     */
    public static class HaveParams {
        @JsonProperty(value = "rolesToResolve", required = true)
        public Set<ApiRole> _rolesToResolve;
        @JsonProperty("userRoles")
        public @Nullable Set<SearchRole> _userRoles;

        @JsonCreator
        public HaveParams(
                @JsonProperty(value = "rolesToResolve", required = true)
                final Set<ApiRole> rolesToResolveParam,
                @JsonProperty("userRoles")
                final @Nullable Set<SearchRole> userRolesParam) {
            _rolesToResolve = rolesToResolveParam;
            _userRoles = userRolesParam;
        }
    }

    /**
     * Checks both limits and throws BadRequestException on the first one exceeded; the user count
     * is checked first.
     */
    private static void checkHaveLimits(final Set<ApiRole> rolesToResolve, final Set<SearchRole> users) {
        // Example: 501 users are rejected even when only one role is requested.
        if (users.size() > MAX_USERS_PER_REQUEST) {
            throw new BadRequestException("too many users: " + users.size()
                + ", at most " + MAX_USERS_PER_REQUEST + " are allowed");
        }
        // With at most 500 users, this allows 10 roles for 500 users or 5000 roles for a single
        // user. An empty role or user set gives a product of 0 and passes.
        if (rolesToResolve.size() * users.size() > MAX_RESOLUTIONS_PER_REQUEST) {
            // Example: 11 roles for 500 users give 5500 and are rejected; 10 roles give exactly
            // 5000 and pass, because the check is strictly greater than.
            throw new BadRequestException("too many roles to resolve: "
                + rolesToResolve.size() + " roles for " + users.size()
                + " users, at most " + MAX_RESOLUTIONS_PER_REQUEST
                + " combinations are allowed");
        }
    }

    /**
     * Per-user check. The result is keyed by each user's role, with an inner map from requested
     * api role to its result.
     */
    @PostMapping("/have")
    @Operation(
        description = "Returns OK for each role and user if the user has the "
            + "requested role. Every user is represented by exactly one role - "
            + "typically its profile role - which is also the key of the result. "
            + "At most " + MAX_USERS_PER_REQUEST + " users and "
            + MAX_RESOLUTIONS_PER_REQUEST + " role/user combinations are "
            + "allowed per request.")
    public Map<SearchRole, ImmutableMap<ApiRole, AuthorizationResult>> have(
        @RequestBody final HaveParams params) {
        // The immutable copies fix the contents once, so the limit check, the debug log and the
        // resolver all see the same sets and read their sizes without re-filtering.
        Set<ApiRole> rolesToResolve =
            ImmutableSet.copyOf(toSafeSet(params._rolesToResolve));
        Set<SearchRole> users = ImmutableSet.copyOf(toSafeSet(params._userRoles));
        checkHaveLimits(rolesToResolve, users);
        LOG.debug("resolving {} roles for {} users", rolesToResolve.size(),
            users.size());
        // The check above runs first, so the resolver only ever gets requests within both limits.
        return _permissionResolver.resolveForUsers(rolesToResolve, users);
    }

    /**
     * The returned roles ignore allOf guards, so a caller must still filter them.
     */
    @GetMapping("/visibility/{item}")
    @Operation(
        description = "Returns all roles which are allow to see the given item."
            + " Guards (allOf roles) are not taken into account, the caller has"
            + " to filter the results itself.")
    public Set<SearchRole> visibility(
        @PathVariable final ItemId item) {
        // Refuses to answer until the initial offsets have been consumed.
        if (!_consumerOffsetService.initialOffsetsConsumed()) {
            // Thrown before the item is even checked, so an unready service answers the same way
            // whatever item is asked for.
            throw new ServiceNotReadyException();
        }
        // Like the role in the single-role has endpoint, the nullable path item is checked before
        // use.
        ItemId itemId = BadRequestException.checkNotNull(item);
        // The resolver result is read with get, so an item with no visible roles returns an empty
        // set.
        return _permissionResolver
            .visibility(ImmutableSet.of(itemId))
            .get(itemId);
    }

    @PostMapping("/visibility")
    @Operation(
        description = "Returns all roles per item which are allowed to see the"
            + " item. (bulked version) "
            + "Guards (allOf roles) are not taken into account, the caller has"
            + " to filter the results itself.")
    public Map<ItemId, Set<SearchRole>> visibility(
        @RequestBody(required = false) @Parameter
        final @Nullable Set<ItemId> items
    ) {
        // Same readiness check as the single-item endpoint: no bulk answer before the initial
        // offsets are consumed.
        if (!_consumerOffsetService.initialOffsetsConsumed()) {
            throw new ServiceNotReadyException();
        }
        // A missing body or null entries count as an empty request, so the response is an empty
        // map.
        Set<ItemId> itemIds = toSafeSet(items);
        // Because itemIds is a filtered view, this size() iterates the request set once more.
        LOG.debug("checking visibilities for {} items", itemIds.size());
        // Every requested item appears in the response, and an item with no visible roles maps to
        // an empty set instead of being left out.
        return multimapToMap(
            itemIds, _permissionResolver.visibility(itemIds));
    }

    /**
     * With InversePermissionResolverImpl the answer always holds the role itself and ALL. A
     * profile role P, for example, gives at least {P, ALL, LOGGED_IN}, plus every search role
     * reached through inverse replacements.
     */
    @GetMapping("/searchRoles/{role}")
    @Operation(description = "Returns the search roles for the given role")
    public Set<SearchRole> searchRoles(
        @PathVariable @Parameter final @Nullable SearchRole role) {
        SearchRole searchRole = BadRequestException.checkNotNull(role);
        return _inversePermissionResolver
            .resolveToSearchRoles(ImmutableSet.of(searchRole))
            .get(searchRole);
    }

    @PostMapping("/searchRoles")
    @Operation(
        description = "Returns the search roles of the given roles "
            + "(bulked version)")
    public Map<SearchRole, Set<SearchRole>> searchRoles(
        @RequestBody(required = false)
        @ArraySchema(schema = @Schema(type = "String"))
        final @Nullable Set<SearchRole> roles) {
        // A null body gives an empty set, so the resolver is called with nothing and the response
        // is an empty map.
        Set<SearchRole> searchRoles = toSafeSet(roles);
        return multimapToMap(
            searchRoles,
            _inversePermissionResolver.resolveToSearchRoles(searchRoles));
    }
}
