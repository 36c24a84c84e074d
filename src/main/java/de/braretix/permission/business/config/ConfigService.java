package de.braretix.permission.business.config;

import de.braretix.permission.business.config.model.ConfigForItemType;
import de.braretix.permission.business.config.model.Replacement;
import de.braretix.permission.business.item.model.Item;
import de.braretix.permission.business.item.model.ItemType;
import de.braretix.permission.business.role.model.PathResolvableRole;

import java.util.List;

/**
 * Holds one permission configuration per item type and looks up role replacements along item
 * paths.
 */
public interface ConfigService {
    /**
     * Atomically overrides the {@link ConfigForItemType config for the given items type}
     *
     * @param itemType the type to replace
     * @param configForItem the new configuration for that type
     */
    void replaceConfig(ItemType itemType, ConfigForItemType configForItem);

    /**
     * Returns the replacement configured for the role along the path, or Replacement.EMPTY.
     */
    Replacement get(List<Item> path, PathResolvableRole searchRole);
}
