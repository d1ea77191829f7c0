package com.briroto.android.net;

/**
 * Session Task interface.
 */
public interface SessionTask extends LoginTask
{
    /**
     * Sets session to use for the current task.
     *
     * @param   session     Session to use.
     */
    void setSession(Session session);

    /**
     * Stops the task.
     */
    void stop();
}
