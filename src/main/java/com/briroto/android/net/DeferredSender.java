package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.hal.ImageData;
import com.briroto.android.hal.PhoneUtil;

/**
 * Holds an avatar upload until the account reports back, then sends it through the job queue.
 */
class DeferredSender implements ShareTask
{
    public DeferredSender()
    {
    }

    @Override
    public void setSession(Session session)
    {
        // grab a ref. to our session and clear pending values
        _session = session;
        _item = null;
        _callback = null;
    }

    @Override
    public void stop()
    {
        if (null != _item)
        {
            _session.removeListener(PhoneUtil.wrapThis(this));
            _item = null;
            _callback = null;
        }
        _session = null;
    }

    @Override
    public void share(Destination item, ImageData callback)
    {
        // Pending count 3 means ready; any other value defers with only one slot, so a second
        // deferral replaces the first.
        if (3 == _session.getServerPost().getPendingCount())
        {
            // we're ready to go - initiate the tx now
            AvatarUploadRequest request = new AvatarUploadRequest(_session, item, callback);
            ValidatorManager cache = _session.getCache();
            cache.getTicketTracker().addTicket(request);

            // clear pending state
            _item = null;
            _callback = null;
        }
        else
        {
            // not ready to go. queue up the tx for later
            _item = item;
            _callback = callback;
            _session.addListener(PhoneUtil.wrapThis(this));
        }
    }

    @Override
    public void share(String brirotoKey, Destination item, ImageData callback)
    {
        // hold on to the tx until we know what to do with it
        _item = item;
        _callback = callback;

        // check what our account's modality is
        int modality = _session.getServerPost().getPendingCount();
        // With pending count 2 the upload waits; any value other than 2 or 3 neither sends nor
        // listens, but still stores the item.
        if (2 == modality)
        {
            // wait for the account to report back before sending
            _session.addListener(PhoneUtil.wrapThis(this));
        }
        else if (3 == modality)
        {
            // if the key that failed is still our current one, have it invalidated
            // and wait for the account to report back. otherwise send right away
            if (PhoneUtil.safeEquals(_session.getServerPost().getStoreName(), brirotoKey))
            {
                _session.addListener(PhoneUtil.wrapThis(this));
                ((TicketListener)_session.getServerPost()).invalidateToken(brirotoKey);
            }
            else
            {
                share(item, callback);
            }
        }
    }

    @Override
    public void onEvent(BrirotoClient source, int eventId, int eventType, Object object)
    {
        // Bit 8 is the success flag; other events leave the deferred upload waiting.
        if ((eventType & 8) != 0)
        {
            // the account reported success.
            // pull our deferred tx, if available
            if (null != _item)
            {
                // share may register this listener again when the account is still not ready;
                // removal follows right after.
                share(_item, _callback);
            }

            // we're now done with our listener
            _session.removeListener(PhoneUtil.wrapThis(this));
        }
    }

    private Session _session;
    private Destination _item;
    private ImageData _callback;
}
