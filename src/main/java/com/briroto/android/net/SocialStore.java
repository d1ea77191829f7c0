/*
 * Holds two sets of saved values in one map that is loaded from and saved to a "social_v2" store
 * file. setSession opens the file, and initStores makes sure both submaps exist. setProvider and
 * share write values, start and clearTwitterKeys remove them, and each of these changes is saved
 * at once. The getters return null until setSession has run, and stop saves and then drops every
 * reference.
 */
package com.briroto.android.net;

import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;

/**
 * @exclude
 */
class SocialStore implements InviteListener {
    private Session session;
    private PersistentStore storage;
    private ValueMap rootStore;
    private ValueMap facebookStore;
    private ValueMap twitterStore;

    public SocialStore() {
        storage = new PersistentStore();
    }

    /**
     * Builds any missing part, so a first run with no file, or a file lacking a submap, still ends
     * with both submaps in rootStore.
     */
    private void initStores() {
        if (null == rootStore) {
            rootStore = new JsonValue(2);
        }
        facebookStore = rootStore.getMapByKey(PhoneUtil.literal("facebook"));
        twitterStore = rootStore.getMapByKey(PhoneUtil.literal("twitter"));
        if (null == facebookStore) {
            facebookStore = new JsonValue(2);
            rootStore.putMap(PhoneUtil.literal("facebook"), facebookStore);
        }
        if (null == twitterStore) {
            twitterStore = new JsonValue(2);
            rootStore.putMap(PhoneUtil.literal("twitter"), twitterStore);
        }
    }

    /**
     * @exclude
     */
    @Override
    public void setProvider(String token) {
        // Empty tokens are ignored, so a stored token is never replaced by an empty one.
        if (null == facebookStore || PhoneUtil.isEmpty(token)) return;
        facebookStore.put(PhoneUtil.literal("token"), token);
        storage.save(rootStore);
    }

    /**
     * @exclude
     */
    @Override
    public void start() {
        // Needs setSession to have run first, since facebookStore is used directly here.
        facebookStore.remove(PhoneUtil.literal("token"));
        storage.save(rootStore);
    }

    /**
     * @exclude
     */
    @Override
    public boolean isSharing() {
        return null != facebookStore && null != facebookStore.getString(PhoneUtil.literal("token"));
    }

    /**
     * @exclude
     */
    @Override
    public void share(String key, String secret, String token, String tokenSecret) {
        // All four values are required; if any is empty, nothing is stored and the old values
        // stay.
        if (null == twitterStore || PhoneUtil.isEmpty(key) || PhoneUtil.isEmpty(secret) || PhoneUtil.isEmpty(token) || PhoneUtil.isEmpty(tokenSecret)) {
            return;
        }
        twitterStore.put(PhoneUtil.literal("ck"), key);
        twitterStore.put(PhoneUtil.literal("cs"), secret);
        twitterStore.put(PhoneUtil.literal("ot"), token);
        twitterStore.put(PhoneUtil.literal("ots"), tokenSecret);
        storage.save(rootStore);
    }

    /**
     * @exclude
     */
    @Override
    public void clearTwitterKeys() {
        twitterStore.remove(PhoneUtil.literal("ck"));
        twitterStore.remove(PhoneUtil.literal("cs"));
        twitterStore.remove(PhoneUtil.literal("ot"));
        twitterStore.remove(PhoneUtil.literal("ots"));
        storage.save(rootStore);
    }

    /**
     * @exclude
     */
    @Override
    public boolean isPaused() {
        // True only when all four entries are present, so it is false after clearTwitterKeys.
        return null != twitterStore &&
               null != twitterStore.getString(PhoneUtil.literal("ck")) &&
               null != twitterStore.getString(PhoneUtil.literal("cs")) &&
               null != twitterStore.getString(PhoneUtil.literal("ot")) &&
               null != twitterStore.getString(PhoneUtil.literal("ots"));
    }

    /**
     * @exclude
     */
    @Override
    public void setSession(Session session) {
        this.session = session;
        // The file name comes from the session prefix and "social_v2": prefix "u1" gives
        // "u1_social_v2.dat", and an empty prefix gives "social_v2.dat".
        storage.start(
                this.session,
                null,
                PhoneUtil.literal("social_v2"));
        rootStore = storage.load();
        initStores();
    }

    /**
     * @exclude
     */
    @Override
    public void stop() {
        // Saves before clearing, so the last state is written even without a pause.
        storage.save(rootStore);
        storage.stop();
        facebookStore = null;
        twitterStore = null;
        rootStore = null;
        session = null;
    }

    /**
     * @exclude
     */
    @Override
    public void setActive(boolean active) {
        if (!active) {
            // Only going inactive triggers a save.
            storage.save(rootStore);
        }
    }

    /**
     * @exclude
     */
    @Override
    public String getTicketId() {
        // This and the getters below read the stored strings by key and return null before
        // setSession or after stop.
        return null == facebookStore ? null : facebookStore.getString(PhoneUtil.literal("token"));
    }

    /**
     * @exclude
     */
    @Override
    public String getInviteCode() {
        return null == twitterStore ? null : twitterStore.getString(PhoneUtil.literal("ck"));
    }

    /**
     * @exclude
     */
    @Override
    public String getInviteUrl() {
        return null == twitterStore ? null : twitterStore.getString(PhoneUtil.literal("cs"));
    }

    /**
     * @exclude
     */
    @Override
    public String getSenderName() {
        return null == twitterStore ? null : twitterStore.getString(PhoneUtil.literal("ot"));
    }

    /**
     * @exclude
     */
    @Override
    public String getSenderId() {
        return null == twitterStore ? null : twitterStore.getString(PhoneUtil.literal("ots"));
    }
}
