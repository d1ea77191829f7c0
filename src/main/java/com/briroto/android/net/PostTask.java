/*
 * A Runnable whose run calls reset on the given ServerRequestQueue; ServerPost schedules it to
 * start a post.
 */
package com.briroto.android.net;

class PostTask implements Runnable
{
    //  Timer task constructor.
    public PostTask(ServerRequestQueue post)
    {
        m_post = post;
    }

    //  Runnable support.
    @Override
    public void run()
    {
        m_post.reset();
    }

    //  Support.
    private ServerRequestQueue m_post;
}
