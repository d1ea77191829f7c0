/*
 * Shared queue for TrackedEvent items, limited by maxTrackedEventsToRecord from the current
 * config.
 */
package com.pelvera.internal;

class TrackedEventsManager extends TrackedItemManager {
    public static TrackedEventsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected int getMaxItemsToRecord() {
        return ConfigManager.getInstance().maxTrackedEventsToRecord;
    }

    @Override
    public void onChange(ConfigManager oldConfig, ConfigManager newConfig) {
        super.onChange(oldConfig, newConfig);
        // A raised limit starts a send right after the base handling; a lower or unchanged limit
        // sends nothing here.
        if (oldConfig.maxTrackedEventsToRecord < newConfig.maxTrackedEventsToRecord) {
            sendItems();
        }
    }

    static class SingletonHolder {
        static TrackedEventsManager INSTANCE = new TrackedEventsManager();

        private SingletonHolder() {}
    }
}
