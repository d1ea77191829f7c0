/*
 * Shared queue for TrackedError items, limited by maxErrorEventsToRecord from the current config.
 */
package com.pelvera.internal;

class TrackedErrorsManager extends TrackedItemManager {
    public static TrackedErrorsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected int getMaxItemsToRecord() {
        return ConfigManager.getInstance().maxErrorEventsToRecord;
    }

    @Override
    public void onChange(ConfigManager oldConfig, ConfigManager newConfig) {
        super.onChange(oldConfig, newConfig);
        // When a config update raises the limit, a send starts right after the base handling.
        if (oldConfig.maxErrorEventsToRecord < newConfig.maxErrorEventsToRecord) {
            sendItems();
        }
    }

    static class SingletonHolder {
        static TrackedErrorsManager INSTANCE = new TrackedErrorsManager();

        private SingletonHolder() {}
    }
}
