/*
 * Turns an auth response broadcast into a callback on its AuthSession. It accepts only the
 * RESPONSE action and parses the body extra as JSON to read responder_key_id and data. It then
 * posts a CallbackRunnable with those values and the session's prefix onto the session's
 * scheduler, instead of running the callback inside onReceive.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briroto.android.core.ValueMap;
import com.briroto.android.json.JsonUtil;

class AuthResponseReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The constant is compared first, so a null action simply fails the check.
        if ("com.briroto.android.hal.auth.RESPONSE".equals(intent.getAction()))
        {
            ValueMap response = JsonUtil.parseJson(intent.getStringExtra("body"));

            // Extract fields
            String key_id = response.getString("responder_key_id");
            String data = response.getString("data");

            // Hand the response to the session callback
            manager.scheduler.post(new CallbackRunnable(manager, key_id, data, manager.prefix));
        }
    }

    AuthResponseReceiver(final AuthSession inner)
    {
        manager = inner;
    }

    // Internal data
    final AuthSession manager;
}
