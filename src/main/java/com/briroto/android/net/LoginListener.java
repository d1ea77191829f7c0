package com.briroto.android.net;

import com.briroto.android.core.GCommon;

/**
 * Callback handler interface for dealing with
 * login results.
 */
public interface LoginListener extends GCommon
{
    /**
     * Handles a failed login attempt.
     *
     * @param   error   Error that occurred.
     */
    void onError(int error);

    /**
     * Handles a successful login attempt.
     *
     * @param   token       Login token.
     * @param   expiration  Expiration time.
     */
    void onSuccess(String token, long expiration);

    /**
     * Handles an updated login result.
     *
     * @param   sync    Done synchronously, or asynchronously.
     *
     * @param   error   Error condition.
     */
    void onResult(boolean sync, int error);

    /**
     * Handles the arrival of credentials.
     *
     * @param   id          Credential id.
     * @param   name        Credential name.
     * @param   viewer      Credential viewer.
     */
    void onCredentials(String id, String name, String viewer);

    /**
     * Notification that account information has been
     * updated.
     *
     * @param   name        New account name.
     * @param   email       New account email.
     */
    void onAccount(String name, String email);
}
