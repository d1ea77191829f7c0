package com.pelvera.internal;

class TrackedEventsManager extends TrackedItemManager {
    public static TrackedEventsManager getInstance() {
        return TrackedEventsManager$SingletonHolder.INSTANCE;
    }

    @Override
    protected int getMaxItemsToRecord() {
        return ConfigManager.getInstance().maxTrackedEventsToRecord;
    }

    @Override
    public void onChange(ConfigManager oldConfig, ConfigManager newConfig) {
        super.onChange(oldConfig, newConfig);
        // Only a higher cap triggers sendItems; a lower or unchanged cap does not.
        if (oldConfig.maxTrackedEventsToRecord < newConfig.maxTrackedEventsToRecord) {
            sendItems();
        }
    }
}
