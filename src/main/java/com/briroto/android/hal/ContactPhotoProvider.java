package com.briroto.android.hal;

import android.provider.ContactsContract;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.TaskScheduler;
import com.briroto.android.net.Contact;
import com.briroto.android.net.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads contact photo entries on a background thread. Watches for contact changes only while
 * inactive, and reloads on the next activation.
 */
class ContactPhotoProvider implements LayerSource
{
    public ContactPhotoProvider(Context context)
    {
        m_context = context;
        m_photos = new VectorArray<Contact>();
    }

    @Override
    public void attachListener(SourceListener listener, TaskScheduler dispatcher)
    {
        m_listener = listener;
        m_dispatcher = dispatcher;
        ContactSchema.initContactSchema();
        refresh();
    }
    
    @Override
    public void stop()
    {
        if (m_loadThread != null)
        {
            try
            {
                m_loadThread.cancel();
                // Waits for the loader to finish, so this blocks until it exits.
                m_loadThread.join();
            }
            catch (Throwable t)
            {
            }
            m_loadThread = null;
        }
        
        unregisterObserver();

        if (m_listener != null)
        {
            m_listener = null;
        }
    }

    @Override
    public void setActive(boolean active)
    {
        if (active)
        {
            // While active no observer runs, so a change during that time sets no flag.
            unregisterObserver();
            if (m_changed)
            {
                m_changed = false;
                refresh();
            }
        }
        else
        {
            registerObserver();
        }
    }

    @Override
    public void refresh()
    {
        // At most one load runs at a time; the field is cleared in setPhotos when the load
        // completes.
        if (m_loadThread == null)
        {
            m_loadThread = new ContactLoader(this);
            m_loadThread.start();
        }
    }

    public void registerObserver()
    {
        if (m_observer == null)
        {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            if (uri != null)
            {
                m_observer = new ContactObserver(this);
                m_context.getContentResolver().registerContentObserver(uri, true, m_observer);
            }
        }
    }

    public void unregisterObserver()
    {
        if (m_observer != null)
        {
            m_context.getContentResolver().unregisterContentObserver(m_observer);
            m_observer = null;
        }
    }

    @Override
    public VectorArray<Contact> getPoints()
    {
        return m_photos;
    }

    @Override
    public GDrawable getDrawable(long id)
    {
        GDrawable d = null;
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        if (uri != null)
        {
            Uri u = ContentUris.withAppendedId(uri, id);
            ContentResolver cr = m_context.getContentResolver();
            InputStream s = ContactsContract.Contacts.openContactPhotoInputStream(cr, u, false);
            if (s != null)
            {
                // Read fully before the stream is closed; a null bitmap gives a null result.
                Bitmap map = BitmapFactory.decodeStream(s);

                // close the stream
                try
                {
                    s.close();
                }
                catch (IOException e)
                {
                    Logger.logThrowable(e, false);
                }
            
                // create the drawable
                if (map != null)
                {
                    d = new ImageDrawable(new BitmapDrawable(m_context.getResources(), map));
                }
            }
        }

        return d;
    }    

    /**
     * Clearing the loader lets the next refresh() start a new load.
     */
    protected void setPhotos(VectorArray<Contact> photos)
    {
        m_photos = photos;
        m_loadThread = null;
        if (m_listener != null)
        {
            m_listener.onSourceChanged(this);
        }
    }

    boolean m_changed = false;
    TaskScheduler m_dispatcher;

    private SourceListener m_listener;
    protected Context m_context;
    private VectorArray<Contact> m_photos;
    private ContactLoader m_loadThread;
    private ContactObserver m_observer = null;
}
