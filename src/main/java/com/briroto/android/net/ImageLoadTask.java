/*
 * Task that gets an image for a Destination in two phases. On a worker, complete() tries the
 * object-store cache, then a validateImage check, then a fetch through the session's message
 * router, and leaves the result in m_image. Because isDone() is true, begin() is posted to the
 * dispatcher; it sets the drawable and state on the destination and raises its event. For an
 * aborted task end() runs instead of begin() and marks the destination failed.
 */
package com.briroto.android.net;

import com.briroto.android.hal.Clock;
/**
 * Loads an image, using the caches when requested.
 */
class ImageLoadTask extends BaseTask
{
    public static final long RETRY_DELAY_MS = 30;

    public ImageLoadTask(Session session, Destination ticket)
    {
        m_session = session;
        m_ticket = ticket;
        m_url = m_ticket.getUrl();
        m_cache = m_session.getCache();
        m_imageCache = m_cache.getObjectStore();
        m_store = m_session.getMessageRouter();
        int mode = m_ticket.getPriority();
        // Priority bit 0x01 turns on reading from and writing to the object store, and bit 0x02
        // turns on the validate and cacheImage path; a priority of 3 enables both.
        m_useCache = ((mode & 0x01) != 0);
        m_updateCache = ((mode & 0x02) != 0);
        m_needsCacheWrite = false;
    }

    @Override
    public void complete()
    {
        // Check the image cache first.
        if(m_useCache != false)
        {
            com.briroto.android.hal.ImageData drawable = (com.briroto.android.hal.ImageData)m_imageCache.getObject(m_url);
            if(drawable != null)
            {
                m_image = drawable;
                // A cache hit skips the pause and the fetch, and leaves m_needsCacheWrite false
                // because the image is already stored.
                return;
            }
        }

        // Short pause before loading.
        Clock.sleep(RETRY_DELAY_MS);

        if(m_updateCache)
        {
            // Try to reserve the entry for this url.
            com.briroto.android.hal.ImageData drawable = (com.briroto.android.hal.ImageData)com.briroto.android.hal.PlatformFactory.createEmptyDrawable();
            // When validateImage returns true for the url and the new empty drawable, that
            // drawable becomes the result and no fetch is made.
            if(m_cache.validateImage(m_url, drawable))
            {
                if(m_useCache)
                {
                    m_needsCacheWrite = true;
                }
                m_image = drawable;
                return;
            }
        }

        // Fetch the image.
        InviteLink info = ParsedUri.parse(m_url);
        com.briroto.android.hal.ImageData drawable = (com.briroto.android.hal.ImageData)m_store.process(info);
        // On a null fetch result m_image stays null, and begin() reports state 3.
        if(drawable != null)
        {
            if(m_useCache)
            {
                m_needsCacheWrite = true;
            }
            if(m_updateCache)
            {
                m_cache.cacheImage(m_url, drawable);
            }
            m_image = drawable;
        }
    }

    @Override
    public void begin()
    {
        super.begin();

        // As long as the session is still fired up...
        if(m_session.isStarted())
        {
            if(m_image != null)
            {
                // Update and report.
                m_ticket.setDrawable(m_image);
                m_ticket.setState(2);
                m_ticket.onEvent(m_session, 7, 1, m_ticket);
                // Cache write as needed.
                if(m_needsCacheWrite)
                {
                    // The object-store write happens here, on the dispatcher, after the
                    // destination has received its image.
                    m_imageCache.putObject(m_url, m_image);
                }
            }
            else
            {
                // Report failure.
                m_ticket.setState(3);
                m_ticket.onEvent(m_session, 7, 1, m_ticket);
            }
        }
    }

    @Override
    public void end()
    {
        super.end();
        m_ticket.setState(3);
    }

    @Override
    public boolean isDone()
    {
        return true;
    }

    private Session m_session;
    private Destination m_ticket;
    private ObjectStore m_imageCache;
    private MessageRouter m_store;
    private boolean m_useCache;
    private boolean m_updateCache;
    private boolean m_needsCacheWrite;
    private com.briroto.android.hal.ImageData m_image;
    private ValidatorManager m_cache;
    private String m_url;
}
