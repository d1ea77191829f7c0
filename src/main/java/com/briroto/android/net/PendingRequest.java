package com.briroto.android.net;

import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformFactory;
import com.briroto.android.hal.VectorArray;

/**
 * Runs the login flow: one login task or HTTP job at a time, falling back to account creation when
 * no login is found.
 */
class PendingRequest implements LoginListener, SessionTask, TicketListener
{
    private HttpJob         httpJob;
    private LoginTask       loginTask;
    private LoginListener   listener;   // custom listener
    private Session         session;    // owner session

    PendingRequest()
    {
        httpJob = null;
        loginTask = null;
    }

    @Override
    public void setListener(LoginListener callback)
    {
        listener = callback;
    }

    @Override
    public void setSession(Session session)
    {
        this.session = session;
    }

    @Override
    public void stop()
    {
        // abort everything that's running
        cancel();

        // release other stuff as well
        this.listener = null;
        // With the session null, any callback still on the way is ignored.
        this.session = null;
    }

    /**
     * Starts a login task, falling back to creating a new account.
     * @return whether a request was started (false if one is already running)
     */
    @Override
    public boolean isPending(String inviteCode)
    {
        boolean result = false;

        // prevent overlapping requests
        if ((loginTask == null) && (httpJob == null))
        {
            // we need to start some kind of request, determine exactly which one
            ValueMap config = session.getConfig();

            // Precedence: a session config wins, then a platform login, then the no-op fallback
            // task.
            if (config != null)
            {
                loginTask = new ConfigLoginTask(session.getScheduler(), config);
            }
            else if (!session.isTestMode())
            {
                // platform-provided login task
                loginTask = PlatformFactory.createLoginTask(session.getPlatform().getContext(), session.getScheduler(), session.getApiKey());
            }
            else
            {
                loginTask = new NullInviteListener();
            }

            // start the task
            loginTask.setListener(asLoginListener());

            // If the task cannot start, it is dropped before falling back, so later callbacks see
            // no pending login task.
            if (loginTask.isPending(inviteCode) == false)
            {
                loginTask = null;

                // didn't find anything, force creation of a new account
                startCreateAccount(null, null, null);
            }

            // True even when the fallback ran, because some request was started either way.
            result = true;
        }

        return result;
    }

    /**
     *
     * @return boolean indicating whether or not account request was started
     */
    @Override
    public boolean start(String userId, String email, String password)
    {
        boolean result = false;

        // prevent overlapping requests
        if ((loginTask == null) && (httpJob == null))
        {
            startLogin(email, password);

            result = true;
        }

        return result;
    }

    @Override
    public void cancel()
    {
        // stop any active login task
        if (loginTask != null)
        {
            loginTask.cancel();
            loginTask = null;
        }

        // stop any http requests
        if (httpJob != null)
        {
            httpJob.abort();
            httpJob = null;
        }
    }

    @Override
    public void onAccount(String userId, String accessToken)
    {
        // A null session means stop() has run; late callbacks are then ignored, and the listener
        // is not called.
        if (session != null)
        {
            // Clearing both references marks the flow idle so a new request may start.
            loginTask = null;
            httpJob = null;

            if (listener != null)
            {
                listener.onAccount(userId, accessToken);
            }
        }
    }

    @Override
    public void onCredentials(String userId, String email, String password)
    {
        if (session != null)
        {
            // Credentials found by the login task are reused to create the account instead of
            // logging in.
            loginTask = null;
            httpJob = null;

            // found an email/password set, create with these values
            startCreateAccount(userId, email, password);
        }
    }

    @Override
    public void invalidateToken(String text)
    {
        // ignore
    }

    @Override
    public void onResult(boolean bFound, int nResult)
    {
        if (session != null)
        {
            // Checked before clearing, because only a failed lookup by the login task falls
            // through to account creation; a failed HTTP request is forwarded instead.
            boolean bWasPending = (loginTask != null);
            loginTask = null;
            httpJob = null;

            if (bWasPending && (bFound == false))
            {
                // didn't find anything, run the next step in sequence
                startCreateAccount(null, null, null);
            }
            else if (listener != null)
            {
                // forward the result
                listener.onResult(bFound, nResult);
            }
        }
    }

    /////////////////
    // TASKLISTENER
    /////////////////

    @Override
    public void onBatchSucceeded(VectorArray<AuthTask> tasks)
    {
        // ignore
    }

    @Override
    public void onBatchFailed(VectorArray<AuthTask> tasks)
    {
        // ignore
    }

    @Override
    public void onSuccess(String id, long taskTime)
    {
        if (session != null)
        {
            // Only the HTTP job is cleared here; a login task reference is left as it was.
            httpJob = null;

            if (listener != null)
            {
                listener.onSuccess(id, taskTime);
            }
        }
    }

    @Override
    public void onError(int status)
    {
        if (session != null)
        {
            httpJob = null;

            if (listener != null)
            {
                listener.onError(status);
            }
        }
    }

    /////////////////////
    // PRIVATE METHODS
    /////////////////////

    private void clearPending()
    {
        // request a new account (starting with an empty username)
        startCreateAccount(null, null, null);
    }

    private void startCreateAccount(String userId, String email, String password)
    {
        // request a new account
        VectorArray<AuthTask> tasks = new VectorArray<AuthTask>();

        tasks.addElement(new CreateAccountRequest(session, asLoginListener(), userId, email, password));

        // httpJob is set before it is queued, so the overlap guard sees it at once.
        httpJob = new AccuracyTracker(session, asTicketListener(), tasks);

        // hand the job off to the session's job queue
        session.getTicketTracker().addTicket(httpJob);
    }

    private void startLogin(String email, String password)
    {
        // log in with the given credentials
        VectorArray<AuthTask> tasks = new VectorArray<AuthTask>();

        tasks.addElement(new LoginRequest(session, email, password, asLoginListener()));

        httpJob = new AccuracyTracker(session, asTicketListener(), tasks);

        // hand the job off to the session's job queue
        session.getTicketTracker().addTicket(httpJob);
    }

    /**
     * Callbacks go through the wrapper from PhoneUtil.wrap, not this object directly.
     */
    private LoginListener asLoginListener()
    {
        return PhoneUtil.wrap(this);
    }

    private TicketListener asTicketListener()
    {
        return PhoneUtil.wrap(this);
    }
}
