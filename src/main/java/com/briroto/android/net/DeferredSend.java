package com.briroto.android.net;

/**
 * Passes the device key and user to a login listener when run.
 */
class DeferredSend implements Runnable
{
    public DeferredSend(LoginListener listener, String user)
    {
        m_listener = listener;
        m_user = user;
    }

    @Override
    public void run()
    {
        // Runs with no error; the device key is read only at run time.
        m_listener.onCredentials(com.briroto.android.hal.DeviceUtil.getDeviceKey(), m_user, null);
    }

    private LoginListener m_listener;
    private String m_user;
}
