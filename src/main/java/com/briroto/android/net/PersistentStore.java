/*
 * Keeps one map as JSON text in a named file under a storage namespace. open picks a store from
 * the platform, trying createDatabase and then createPersistentDatabase, and derives the file name
 * from the prefix. save, load and remove then act on that file, and do nothing or return null when
 * no store was opened. The static helpers read, write, delete and build names without an instance.
 */
package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.FileStore;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformContext;
import com.briroto.android.hal.PlatformFactory;
import com.briroto.android.json.JsonUtil;

/**
 * @exclude
 *
 * This class is used to create, update or remove local data storage.
 *
 */
class PersistentStore implements GCommon {
    private FileStore storageUnit;
    private String fileName;

    /**
     * @exclude
     */
    public PersistentStore() {
        // Do nothing
    }

    /**
     * @exclude
     */
    public void start(Session session, String nameSpace, String fileName) {
        // The session supplies both the platform context and the name prefix.
        open(session.getPlatform(), session.getPrefix(), nameSpace, fileName);
    }

    /**
     * @exclude
     */
    public void open(PlatformContext platformContext, String prefix, String nameSpace, String fileName) {
        // Try to open the storage directory
        storageUnit = PlatformFactory.createDatabase(
                platformContext.getContext(),
                nameSpace,
                true);
        // Fall back to the persistent variant
        if (null == storageUnit) {
            storageUnit = PlatformFactory.createPersistentDatabase(
                    platformContext.getContext(),
                    nameSpace,
                    true
            );
        }
        // If we don't have a filesystem, then log
        if (null == storageUnit) {
            // The file name is still set below, so later calls test storageUnit rather than
            // fileName.
            Logger.log(5, "[StorageUnit.start] Failed to open/create directory " + nameSpace);
        }

        // Save the filename so we can modify the data
        this.fileName = buildFileName(prefix, fileName);
    }

    /**
     * @exclude
     */
    public void stop() {
        // After stop, save and remove do nothing and load returns null until open runs again.
        storageUnit = null;
        fileName = null;
    }

    /**
     * @exclude
     */
    public void save(ValueMap data) {
        if (null != storageUnit) {
            writeTo(storageUnit, fileName, data);
        }
    }

    /**
     * @exclude
     */
    public ValueMap load() {
        return null != storageUnit ? readFrom(storageUnit, fileName) : null;
    }

    /**
     * @exclude
     */
    public void remove() {
        if (null != storageUnit) {
            storageUnit.deleteFile(fileName);
        }
    }

    /**
     * @exclude
     */
    public static ValueMap readFrom(FileStore accessor, String fileName) {
        ValueMap result = null;
        String json = accessor.readText(fileName);
        // Text that PhoneUtil.isEmpty rejects yields null instead of a parsed map.
        if (!PhoneUtil.isEmpty(json)) {
            result = JsonUtil.parseJson(json);
        }
        return result;
    }

    /**
     * @exclude
     */
    public static void writeTo(FileStore accessor, String fileName, ValueMap map) {
        String json = JsonUtil.toJsonString(map);
        accessor.writeText(fileName, json);
    }

    /**
     * @exclude
     */
    public static boolean deleteStored(Session session, String nameSpace, String fileName) {
        boolean deleted = false;
        String fullName = buildFileName(session.getPrefix(), fileName);
        // Opens the namespace afresh; when no store comes back the result is false.
        FileStore accessor = PlatformFactory.createDatabase(session.getPlatform().getContext(), nameSpace, true);
        deleted = null != accessor && accessor.deleteFile(fullName);
        return deleted;
    }

    /**
     * @exclude
     */
    public static String buildFileName(String prefix, String folder) {
        // Example: prefix "p" and folder "social" give "p_social.dat"; an empty prefix gives
        // "social.dat".
        StringBuilder builder = new StringBuilder(AppConstants.STRING_BUILDER_CAPACITY);
        if (!PhoneUtil.isEmpty(prefix)) {
            builder.append(prefix);
            builder.append('_');
        }
        builder.append(folder);
        builder.append(".dat");
        return builder.toString();
    }

    /**
     * @exclude
     */
    public static String buildKeyName(String prefix, String folder, String fileName) {
        // Like buildFileName but with no extension and an optional middle part: "p", "f" and "n"
        // give "p_f_n", and an empty prefix and folder give "n" alone.
        StringBuilder builder = new StringBuilder(AppConstants.STRING_BUILDER_CAPACITY);
        if (!PhoneUtil.isEmpty(prefix)) {
            builder.append(prefix);
            builder.append('_');
        }
        if (!PhoneUtil.isEmpty(folder)) {
            builder.append(folder);
            builder.append('_');
        }
        builder.append(fileName);
        return builder.toString();
    }
}
