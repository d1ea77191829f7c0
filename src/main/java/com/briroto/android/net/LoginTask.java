package com.briroto.android.net;

import com.briroto.android.core.GCommon;

/**
 * Interface for dealing with an asynchronous task
 * for logging in.
 */
public interface LoginTask extends GCommon
{
    /**
     * Sets the callback handler for the task.
     *
     * @param   listener    Callback listener handler to use.
     */
    public void setListener(LoginListener listener);

    /**
     * Starts the task off.
     *
     * @param   id          Id that this task is operating on.
     * @param   password    Password for id.
     * @param   viewer      Viewer to use for id.
     *
     * @return  True if the task starts off correctly, false otherwise.
     */
    public boolean start(String id, String password, String viewer);

    /**
     * Cancels the task operation.
     */
    public void cancel();

    /**
     * Determines if the specified id is held by
     * this task (and is thus outstanding).
     *
     * @param   id          Id in use by task.
     *
     * @return  True if the id is in use by this task, false otherwise.
     */
    public boolean isPending(String id);
}
