/*
 * Keeps one ConfigForItemType per item type and turns an item path plus a role into a Replacement.
 * replaceConfig is synchronized, while get reads the concurrent map without locking and combines
 * the first any-of match along the path with the guards of every configured item on it.
 */
package de.braretix.permission.business.config.impl;

import com.google.common.collect.ImmutableSet;

import de.braretix.permission.business.config.ConfigService;
import de.braretix.permission.business.config.model.ConfigForItemType;
import de.braretix.permission.business.config.model.Replacement;
import de.braretix.permission.business.item.model.Item;
import de.braretix.permission.business.item.model.ItemType;
import de.braretix.permission.business.role.model.PathResolvableRole;
import de.braretix.permission.business.role.model.Role;
import de.braretix.permission.path.PathMatchElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class ConfigServiceImpl implements ConfigService {
    /**
     * Written only through replaceConfig, so a concurrent get sees either the old or the new
     * config for a type.
     */
    private final ConcurrentHashMap<ItemType, ConfigForItemType> _pathReplacements = new ConcurrentHashMap<>();

    @Override
    public synchronized void replaceConfig(final ItemType itemType, final ConfigForItemType configForItem) {
        // Keeping the old instance when equal preserves its lazily built resolvers, so an
        // unchanged config is not rebuilt.
        _pathReplacements.merge(itemType, configForItem, (oldConfig, newConfig) ->
        // Only treat configs as changed if their equals() method says so.
        // This should check entries deeply.
        oldConfig.equals(newConfig) ? oldConfig : newConfig);
    }

    @Override
    public Replacement get(final List<Item> path, final PathResolvableRole role) {
        // There is one element per item (type name plus params), then the role's name with no
        // params. For path [A, B] and role R this is [A, B, R], and every configured item is
        // matched against this same full list.
        final List<PathMatchElement<ImmutableSet<String>>> pathMatcherElements = new ArrayList<>(path.size() + 1);
        for (Item item : path) {
            pathMatcherElements.add(itemPathMatchElement(item));
        }
        pathMatcherElements.add(new PathMatchElement<>(role.getPathResolvableName(), ImmutableSet.of()));

        // With an empty path or no match anywhere, EMPTY is returned.
        Replacement anyOf = Replacement.EMPTY;
        boolean anyOfFound = false;
        ImmutableSet.Builder<Role> guards = ImmutableSet.builder();
        for (Item item : path) {
            final ConfigForItemType configPerItem = _pathReplacements.get(item.getType());

            if (configPerItem == null) {
                // This happens for item types without a config.
                continue;
            }
            // Only the first item in path order whose resolver matches supplies the any-of set,
            // and later matches are ignored. Guards are still collected from all items.
            if (!anyOfFound) {
                Optional<Replacement> r = configPerItem.getPathResolver().get(pathMatcherElements);
                if (r.isPresent()) {
                    anyOf = r.get();
                    anyOfFound = true;
                }
            }
            if (!configPerItem.hasNoGuards()) {
                configPerItem.getGuardResolver().getAllMatches(pathMatcherElements).forEach(guards::addAll);
            }
        }
        ImmutableSet<Role> allOf = guards.build();
        // Stored replacements never carry an all-of set because the builder moves those into
        // guards, so the result's all-of is exactly the collected guards.
        return allOf.isEmpty() ? anyOf : new Replacement(anyOf.getAnyOf(), allOf);
    }

    private static PathMatchElement<ImmutableSet<String>> itemPathMatchElement(final Item item) {
        return new PathMatchElement<>(item.getType().asString(), item.getParams());
    }

}
