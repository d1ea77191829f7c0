/*
 * Caches values that can serialize themselves to strings, on two levels: a memory LruCache of live
 * objects and a disk LruCache mapping each key to the path of a file holding its serialized form.
 * put writes a new file and records the key on both levels. get tries memory first, then reads and
 * deserializes the file and refills memory. init rebuilds both levels from the files already in
 * the subdirectory. Whenever a path leaves the disk index, DiskLruCache deletes its file through
 * entryRemovedFromDiskCache.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.LruCache;

import com.pelvera.internal.utilities.DebugLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;

@SuppressWarnings("HardcodedFileSeparator")
@TargetApi(Build.VERSION_CODES.KITKAT)
class DiskBackedCache<K, V extends DiskBackedCache.DiskCachable<K>> {
    private static final String TAG = "DiskBasedCache";

    /**
     * The declared no-argument constructor of this class makes an empty instance;
     * deserializeFromString is called on it and the result is cast to V.
     */
    private Class<V> mClazz;
    private String mSubDirectory;
    private String mFilePrefix;
    private String mFileSuffix;

    /**
     * sizeOf is not overridden, so sizes count entries: with maxMemory 5 the five most recently
     * used objects stay in memory.
     */
    private LruCache<K, V> mMemoryCache;
    /**
     * Maps each key to a file path and can hold more keys than the memory cache; get falls back to
     * the file for keys found only here.
     */
    private LruCache<K, String> mDiskCache;
    private DiskManager mDiskManager;

    public DiskBackedCache(Class<V> clazz, String subDirectory, String filePrefix, String fileSuffix, int maxMemory, int maxDisk) {
        mClazz = clazz;
        mSubDirectory = subDirectory;
        mFilePrefix = filePrefix;
        mFileSuffix = fileSuffix;
        mDiskManager = new DiskManager();
        mMemoryCache = new LruCache<>(maxMemory);
        mDiskCache = new DiskLruCache(maxDisk);
    }

    /**
     * Loads every file in the subdirectory. A file that cannot be read or parsed, or that yields a
     * null key, is deleted. If two files carry the same key, the later put replaces the earlier
     * path and that earlier file is deleted; files beyond maxDisk are evicted and deleted the same
     * way. Reflection failures are rethrown unchecked.
     */
    public void init() {
        for (File file : mDiskManager.getCacheFiles(mSubDirectory)) {
            try {
                String contents = mDiskManager.readFile(file);
                Constructor<V> constructor = mClazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                @SuppressWarnings("unchecked")
                V deserializedValue = (V)constructor.newInstance().deserializeFromString(contents);
                K key = deserializedValue.getCacheKey();
                if (key != null) {
                    DebugLog.d(TAG, "Loaded file in init() from disk: " + key);
                    mMemoryCache.put(key, deserializedValue);
                    mDiskCache.put(key, file.getPath());
                } else {
                    // Caught by the IOException handler below, so the file is deleted like an
                    // unreadable one.
                    throw new IOException("Null cache key: possible deserialization problem");
                }
            } catch (ClassNotFoundException | IOException e) {
                DebugLog.e(TAG, "Could not deserialize file " + file.getName(), e);
                mDiskManager.deleteFile(file);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A memory hit also touches the disk index, keeping the file from being evicted ahead of
     * colder entries. On a miss, the file is read back and the object is put into memory. A failed
     * read deletes the file and returns null.
     */
    public V get(K key) {
        V memoryItem = mMemoryCache.get(key);
        if (memoryItem != null) {
            DebugLog.d(TAG, "Memory cache hit");
            //ensure we update last access time
            mDiskCache.get(key);
            return memoryItem;
        } else {
            String path = mDiskCache.get(key);
            if (path != null) {
                File file = new File(path);
                try {
                    String contents = mDiskManager.readFile(file);
                    Constructor<V> constructor = mClazz.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    V value = (V)constructor.newInstance().deserializeFromString(contents);
                    mMemoryCache.put(key, value);
                    return value;
                } catch (IOException | ClassNotFoundException e) {
                    mDiskManager.deleteFile(file);
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    throw new RuntimeException(e);
                }
            }
            return null;
        }
    }

    /**
     * Holds only objects currently in memory, not keys known only to the disk index; snapshot()
     * returns a copy, so later puts don't alter it.
     */
    public Collection<V> getAllFromMemory() {
        return mMemoryCache.snapshot().values();
    }

    /**
     * Every put creates a new file, so replacing a key swaps in a new path and the old file is
     * deleted. Null content or a null serialization is logged and skipped. A write failure leaves
     * both levels unchanged.
     */
    public void put(K key, V content) {
        if (content == null) {
            DebugLog.w(TAG, "Content is null, cannot not save in cache");
        } else {
            String json = content.serializeToString();
            if (json == null) {
                DebugLog.w(TAG, "Content serializes to null, cannot not save in cache");
            } else {
                File cacheFile = mDiskManager.createCacheFile(mSubDirectory, mFilePrefix, mFileSuffix);
                try {
                    mDiskManager.writeFile(cacheFile, json);
                    mDiskCache.put(key, cacheFile.getPath());
                    mMemoryCache.put(key, content);
                } catch (IOException e) {
                    DebugLog.e(TAG, "Error writing object to DiskBackedCache", e);
                }
            }
        }
    }

    /**
     * Removing the key from the disk index deletes its file through DiskLruCache.entryRemoved.
     */
    public void remove(K key) {
        mMemoryCache.remove(key);
        mDiskCache.remove(key);
    }

    public void setInMemoryCapacity(final int size) {
        mMemoryCache = resizeOrRecreate(mMemoryCache, size);
    }

    public void setDiskCapacity(final int size) {
        mDiskCache = resizeOrRecreate(mDiskCache, size);
    }

    /**
     * From API 21, LruCache.resize trims the cache in place. On older versions, a new cache of the
     * same class is built through its int constructor and refilled from a snapshot in
     * least-to-most-recent order, so a smaller size drops the oldest entries. If construction
     * fails, the failure is recorded and the old cache is kept at its old size.
     */
    private <Y> LruCache<K, Y> resizeOrRecreate(LruCache<K, Y> oldMemoryCache, final int size) {
        LruCache<K, Y> newMemoryCache;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            oldMemoryCache.resize(size);
            newMemoryCache = oldMemoryCache;
        } else {
            try {
                Class<?> diskLruClass = oldMemoryCache.getClass();
                @SuppressWarnings("unchecked")
                LruCache<K, Y> newDiskLruCache = (LruCache<K, Y>)diskLruClass.getConstructor(Integer.TYPE).newInstance(size);
                for (Map.Entry<K, Y> entry : oldMemoryCache.snapshot().entrySet()) {
                    newDiskLruCache.put(entry.getKey(), entry.getValue());
                }
                newMemoryCache = newDiskLruCache;
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                new TrackedError(e).record();
                newMemoryCache = oldMemoryCache;
            }
        }
        return newMemoryCache;
    }

    /**
     * Deletes the file at oldPath whether the entry was evicted, removed or replaced; on a
     * replacement, newPath is the file kept.
     */
    final void entryRemovedFromDiskCache(boolean evicted, K key, String oldPath, String newPath) {
        DebugLog.d(TAG, "Entry removed from disk cache: " + key + " evicted: " + evicted + " old: " + oldPath + " new: " + newPath);
        mDiskManager.deleteFile(new File(oldPath));
    }

    /**
     * If serializeToString returns null, put skips the value; deserializeFromString must yield an
     * object with a non-null getCacheKey, or init deletes the file.
     */
    public interface DiskCachable<T> {
        String serializeToString();

        DiskCachable deserializeFromString(String serialized) throws ClassNotFoundException;

        T getCacheKey();
    }

    // Deletes the backing file whenever a path leaves the disk index.
    class DiskLruCache extends LruCache<K, String> {

        public DiskLruCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Calls super first, then hands off to the enclosing cache, which this non-static inner
         * class can reach.
         */
        @Override
        protected void entryRemoved(boolean evicted, K key, String oldValue, String newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            entryRemovedFromDiskCache(evicted, key, oldValue, newValue);
        }

    }
}
