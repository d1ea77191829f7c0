/*
 * Closes the given HTTP connection when run, serving as a delayed timeout task. The owner
 * reference is stored but not used here.
 */
package com.briroto.android.net;

import com.briroto.android.hal.HttpConnection;

class ConnectionTimeout implements Runnable
{
    public ConnectionTimeout(HttpTransport owner, HttpConnection connection)
    {
        parent = owner;
        _connection = connection;
    }

    @Override
    public void run()
    {
        // abort the connection
        _connection.close();
    }

    final HttpTransport parent;
    private HttpConnection _connection;
}
