package com.briroto.android.hal;

/**
 * A task that cancels a pending authentication process.  This will trigger the authentication
 * callback if it exists.
 */
class CancelTask implements Runnable
{
    /**
     * Creates a cancel task for the given authentication session.
     * 
     * @param owner The authentication session to cancel
     */
    CancelTask(AuthSession owner)
    {
        this.owner = owner;
    }
    
    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        // Calls the callback indicating the authentication has failed
        if (owner.listener != null)
        {
            owner.listener.onResult(false, 0);
        }

        // Cancels the authentication process.
        owner.cancel();
    }

    /**
     * The authentication session
     */
    final AuthSession owner;
}
