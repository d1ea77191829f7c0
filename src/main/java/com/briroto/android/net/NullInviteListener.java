/*
 * A LoginTask that does nothing. Setting a listener and cancelling are no-ops, no token is ever
 * pending, and start always returns false.
 */
package com.briroto.android.net;

class NullInviteListener implements LoginTask
{
    @Override
    public void setListener(LoginListener listener)
    {
    }
    @Override
    public boolean isPending(String token)
    {
        return false;
    }
    @Override
    public boolean start(String key, String secret, String options)
    {
        return false;
    }
    @Override
    public void cancel()
    {
    }
}
