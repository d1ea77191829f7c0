package com.briroto.android.net;

import com.briroto.android.api.ImageResource;
import com.briroto.android.core.GArray;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.Clock;
import com.briroto.android.hal.FileStore;
import com.briroto.android.hal.ImageData;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformContext;
import com.briroto.android.hal.PlatformFactory;

import java.util.Enumeration;

/**
 * Two-level image cache: an LRU memory cache plus a disk store indexed by a JSON map saved under
 * indexKey.
 */
class ImageCache implements ValidatorManager
{
    //  MEMBERS

    private Session                 context;
    private PlatformContext         host;

    private String                  cacheName;
    private FileStore               diskStore;

    private TicketTracker           store;
    private ObjectStore             memoryCache;

    private String                  indexKey;
    private ValueMap                index;
    private ValueMap                entries;
    private ValueMap                entriesByFile;

    private boolean                 disabled;


    //  CONSTRUCTION

    public ImageCache()
    {
        this.cacheName = PhoneUtil.literal("ImageCache");
        this.disabled = false;
    }


    //  INTERFACE ValidatorManager

    @Override
    public void setSession(Session context)
    {
        // remember context
        this.context = context;
        this.host = this.context.getPlatform();

        // build index file name
        indexKey = PersistentStore.buildFileName(this.context.getPrefix(), PhoneUtil.literal("image_cache_index_v2"));

        // create memory cache
        memoryCache = new LruObjectStore(80, 120);

        // create http transport
        HttpTransport transport = new HttpTransport(this.context.getScheduler());
        this.context.getMessageRouter().addRule(transport);

        // create store
        store = new TaskQueue(this.context.getScheduler());
        store.hasCapability(1);

        // create task to read index file and open cache
        store.addTicket(new LoadIndexTask(PhoneUtil.wrapThis(this)));
    }

    @Override
    public void stop()
    {
        // stop receiving events
        store.setPaused(true);
        store = null;

        // cleanup and flush on disk
        release();

        // kill memory cache
        memoryCache.onLowMemory();
        memoryCache = null;

        // reset context
        this.context = null;
        this.host    = null;
    }

    @Override
    public void setActive(boolean active)
    {
        // change state
        store.setActive(active);

        // flush if necessary
        if (!active)
        {
            // Going inactive queues a save of the index so changes reach disk.
            store.addTicket(new FlushIndexTask(PhoneUtil.wrapThis(this)));
        }
    }


    //  PUBLIC METHODS

    public void loadIndex()
    {
        // open cache
        diskStore = openStore(false);
        // Tries to open the store first without forcing creation, then with it; if both fail the
        // disk cache is disabled for good.
        if (null == diskStore)
        {
            diskStore = openStore(true);

            if (null == diskStore)
            {
                disabled = true;
                return;
            }
        }

        // read index info
        index = PersistentStore.readFrom(diskStore, indexKey);

        // if index is missing, create new one
        if (null == index)
        {
            // A new index has a "cleanup" time of now, so old-entry cleanup will not run for 30
            // days.
            index   = new JsonValue(2);
            entries = new JsonValue(1);

            index.putMap(PhoneUtil.literal("cleanup"), new JsonValue(Clock.getTime()));
            index.putMap(PhoneUtil.literal("index"), entries);
        }

        // else read index entries
        else
        {
            entries = index.getMapByKey(PhoneUtil.literal("index"));
        }

        // populate entries by file name
        entriesByFile = new JsonValue(2);
        // Builds a lookup keyed by "fn", the hashed URL that is also the file name on disk.
        for (int i = 0, count = entries.size(); i < count; ++i)
        {
            ValueMap entry = entries.getMapAt(i);
            entriesByFile.putMap(entry.getString(PhoneUtil.literal("fn")), entry);
        }

        // kick out old entries
        cleanupOld();
    }

    public void release()
    {
        // flush on disk
        if (!disabled && (null != index))
        {
            // The index is saved only while the cache is enabled.
            cleanupOld();
            saveIndex();
        }

        // reset disk cache
        index         = null;
        entries       = null;
        entriesByFile = null;
        diskStore     = null;
    }

    public void saveIndex()
    {
        PersistentStore.writeTo(diskStore, indexKey, index);
    }

    @Override
    public TicketTracker getTicketTracker()
    {
        return store;
    }

    @Override
    public ObjectStore getObjectStore()
    {
        return memoryCache;
    }


    //  INTERFACE Validator

    @Override
    public boolean validate(ImageResource resource, String url)
    {
        // validate
        if ((null == resource) ||
            (PhoneUtil.isEmpty(url)) ||
            (null == context) || (!context.isStarted()))
        {
            return false;
        }

        // cast
        Destination request = (Destination) resource;

        // update resource
        request.setState(1);
        request.setUrl(url);

        // check in memory cache
        if (0 != (request.getPriority() & 1))
        {
            // Bit 1 of the priority allows a memory-cache hit, which completes the request at once
            // without queuing a task.
            ImageData data = (ImageData) memoryCache.getObject(url);
            if (null != data)
            {
                request.setDrawable(data);
                request.setState(2);
                request.onEvent(context, 7, 1, resource);
                return true;
            }
        }

        // add task to load image
        store.addTicket(new ImageLoadTask(context, request));
        // The same event (7, 1) is dispatched on a miss as on a hit, before the queued task has
        // run.
        resource.onEvent(context, 7, 1, resource);

        return true;
    }

    @Override
    public boolean validateUrl(ImageResource resource, String url)
    {
        // validate
        if ((disabled) ||
            (null == resource) ||
            (null == resource.getDrawable()) ||
            (PhoneUtil.isEmpty(url)) ||
            (null == context))
        {
            return false;
        }

        // add task to store resource
        store.addTicket(new StoreImageTask(PhoneUtil.wrapThis(this), resource, url));

        return true;
    }

    @Override
    public boolean validateImage(String url, ImageData data)
    {
        // validate
        if ((disabled) || (PhoneUtil.isEmpty(url)))
        {
            return false;
        }

        // hash the key and look it up in the disk cache index
        String key   = PhoneUtil.hashString(url);
        // An entry in the index is needed before the file is read; a listed entry whose file
        // cannot be read disables the disk cache.
        ValueMap map = entriesByFile.getMapByKey(key);
        if (null != map)
        {
            // attempt to read the bytes
            byte[] bytes = diskStore.readBytes(key);
            if (null == bytes)
            {
                disabled = true;
                return false;
            }

            // set data in image
            data.setPixels(bytes, bytes.length, true);
            data.setMutable(true);

            // update entry
            map.put(PhoneUtil.literal("la"), Clock.getTime());
            for (int i = 0, count = entries.size(); i < count; ++i)
            {
                if (key.equals(entries.getMapAt(i).getString(PhoneUtil.literal("fn"))))
                {
                    entries.remove(i);
                    break;
                }
            }
            entries.appendMap(map);
            return true;
        }

        return false;
    }

    @Override
    public void cacheImage(String url, ImageData data)
    {
        // validate
        if ((disabled) || (PhoneUtil.isEmpty(url)))
        {
            return;
        }

        // invalid if pixel data is missing
        if ((null == data.getPixels()) && (!data.isLoaded() || (null == data.getPixels())))
        {
            return;
        }

        // hash the key and see if it is already in the disk cache index
        String key   = PhoneUtil.hashString(url);
        ValueMap map = entriesByFile.getMapByKey(key);
        // A URL already in the index is not written again.
        if (null == map)
        {
            // attempt to write the bytes
            boolean success = diskStore.writeBytes(key, data.getPixels(), data.getLength());
            // The data is recycled after writing whether or not the write succeeded.
            data.recycle();

            // if failed - disable cache
            if (!success)
            {
                disabled = true;
                return;
            }

            // populate entry info
            map = new JsonValue(2);
            map.put(PhoneUtil.literal("la"), Clock.getTime());
            map.put(PhoneUtil.literal("url"), url);
            map.put(PhoneUtil.literal("fn"), key);

            // store the entry
            entries.appendMap(map);
            entriesByFile.putMap(key, map);
        }
    }

    @Override
    public void onLowMemory()
    {
        if (null != store)
        {
            store.addTicket(new LowMemoryTask(PhoneUtil.wrapThis(this)));
        }
    }


    //  PRIVATE METHODS

    private void cleanupOld()
    {
        // time to clean up the disk cache? (every 30 days)
        long lastTime = index.getLong(PhoneUtil.literal("cleanup"));
        long now = Clock.getTime();
        // Cleanup runs at most once every 30 days (2592000000 ms).
        if (now - lastTime < 2592000000L)
        {
            return;
        }

        // remove old entries
        while (entries.size() > 100)
        {
            ValueMap map = entries.getMapAt(0);
            String key = map.getString(PhoneUtil.literal("fn"));

            // remove from both entries maps
            entriesByFile.remove(key);
            entries.remove(0);
        }

        // remove files that are not in the index

        // list files
        GArray<String> files = diskStore.listFiles();

        // go through all files,
        Enumeration<String> fileEnum = files.elements();
        while (fileEnum.hasMoreElements())
        {
            String key = fileEnum.nextElement();

            // if not in index - delete from filesystem
            if (!entriesByFile.hasKey(key))
            {
                diskStore.deleteFile(key);
            }
        }

        // update last cleanup time
        index.putMap(PhoneUtil.literal("cleanup"), new JsonValue(Clock.getTime()));
    }

    private FileStore openStore(boolean forceCreate)
    {
        FileStore fs = PlatformFactory.createDatabase(host.getContext(), cacheName, forceCreate);
        // Falls back to a persistent database when createDatabase returns null.
        return (null != fs) ? fs : PlatformFactory.createPersistentDatabase(host.getContext(), cacheName, forceCreate);
    }
}
