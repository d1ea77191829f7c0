package com.briroto.android.hal;

class CallbackRunnable implements Runnable
{
    public CallbackRunnable(AuthSession session, String inviteCode, String sessionId, String nickname)
    {
        owner = session;
        m_inviteCode = inviteCode;
        m_sessionId = sessionId;
        m_nickname = nickname;
    }

    @Override
    public void run()
    {
        //  Check if a callback is still set.
        if (owner.listener != null)
        {
            //  Check if arguments are valid.
            boolean valid = (! PhoneUtil.isEmpty(m_inviteCode));
            valid = valid && (! PhoneUtil.isEmpty(m_sessionId));
            valid = valid && (! PhoneUtil.isEmpty(m_nickname));
            // All three values must be non-empty; otherwise the callback gets a failure result.
            if (valid)
            {
                //  Success!
                owner.listener.onCredentials(m_inviteCode, m_sessionId, m_nickname);
            }
            else
            {
                //  Something has gone wrong.  Pass up an error.
                owner.listener.onResult(false, 0);
            }

            //  Cancel everything.
            owner.cancel();
        }
    }

    final AuthSession owner;

    private String m_inviteCode;
    private String m_sessionId;
    private String m_nickname;
}
