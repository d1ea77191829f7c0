package com.briroto.android.net;

class PostTask implements Runnable
{
    //  Timer task constructor.
    public PostTask(TicketStore2 post)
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
    private TicketStore2 m_post;
}
