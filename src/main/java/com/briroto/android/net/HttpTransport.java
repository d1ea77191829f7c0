package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.TaskScheduler;
import com.briroto.android.hal.HttpConnection;
import com.briroto.android.hal.ImageData;
import com.briroto.android.hal.Lock;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformFactory;
import com.briroto.android.hal.Clock;
import com.briroto.android.hal.VectorArray;

/**
 * Resolves invite links whose secret starts with "http" by downloading the url as an image.
 */
class HttpTransport extends MatchFilter
{
    public HttpTransport(TaskScheduler scheduler)
    {
        _scheduler = scheduler;
        _lock = PlatformFactory.createLock();
        _connections = new VectorArray<HttpConnection>();

        setPattern(PhoneUtil.literal("http"));
    }

    @Override
    public boolean handle(InviteLink inviteLink)
    {
        // just check for the presence of http at the head of the secret
        String secret = inviteLink.getSecret();
        // indexOf at 0 means the secret must begin with "http", not just contain it.
        return (!PhoneUtil.isEmpty(secret) && (0 == secret.indexOf("http", 0)));
    }

    @Override
    public GCommon process(InviteLink inviteLink)
    {
        String url = inviteLink.getUriString();
        // Up to 12 attempts with the delay doubling from 5 s, so the last wait is 5 s × 2^11 =
        // 10240 s.
        int count = 0;
        long delay = 5000;

        while (count < 12)
        {
            try
            {
                // create a connection to resolve the specified url
                HttpConnection connection = PlatformFactory.createConnection();
                connection.setUrl(url);
                connection.setDoOutput(false);

                // as an added safety net, queue up a task to abort this connection after
                // 60 seconds
                ConnectionTimeout timeout = new ConnectionTimeout(this, connection);
                // The timeout closes the connection from the scheduler if connect blocks longer
                // than 60 s.
                _scheduler.postDelayed(timeout, 60000);

                // send off the request and wait for results
                addConnection(connection);
                try
                {
                    connection.connect();
                }
                catch (Exception e)
                {
                    Logger.logThrowable(e, false);
                }
                removeConnection(connection);

                // kill the timeout task
                _scheduler.cancel(timeout);

                // check to make sure we actually got something back
                int result = connection.getResponseCode();
                int len = connection.getContentLength();
                ImageData image = null;
                // A zero response code or zero length counts as failure and leads to a retry.
                if ((0 != result) && (0 != len))
                {
                    // we got some content. return that
                    image = (ImageData)PlatformFactory.createEmptyDrawable();
                    image.setPixels(connection.readResponseBytes(), len, false);
                    // An image that cannot be made mutable is discarded, which also triggers a
                    // retry.
                    if (!image.setMutable(true))
                    {
                        image = null;
                    }
                }

                // clean up
                connection.close();

                if (null != image)
                {
                    // we got something - end the iteration
                    return image;
                }
            }
            catch (Exception e)
            {
                Logger.logThrowable(e, false);
            }

            // something went wrong. put this thread to sleep for a bit
            Clock.sleep(delay);

            // increment our count and adjust the delay amount
            count++;
            delay = delay * 2;
        }

        // all attempts failed
        return null;
    }

    @Override
    public void stop()
    {
        // Closes in-flight connections; fetch still sleeps and retries afterwards, since nothing
        // here ends the loop.
        closeAll();
    }

    private void addConnection(HttpConnection connection)
    {
        // If addElement throws, release is skipped and the lock stays held; the same holds for the
        // other lock users.
        try
        {
            _lock.block();
            _connections.addElement(connection);
            _lock.release();
        }
        catch (Exception e)
        {
        }
    }

    private void removeConnection(HttpConnection connection)
    {
        try
        {
            _lock.block();
            _connections.removeElement(connection);
            _lock.release();
        }
        catch (Exception e)
        {
        }
    }

    private void closeAll()
    {
        try
        {
            _lock.block();
            int size = _connections.size();
            for (int i = 0; i < size; i++)
            {
                // cancel each connection
                HttpConnection current = _connections.elementAt(i);
                current.close();
            }
            _lock.release();
        }
        catch (Exception e)
        {
        }
    }

    private TaskScheduler _scheduler;
    private Lock _lock;
    private VectorArray<HttpConnection> _connections;
}
