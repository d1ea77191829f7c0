package com.briroto.android.net;

import com.briroto.android.core.TaskScheduler;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.DeviceUtil;
import com.briroto.android.json.JsonUtil;

class ConfigLoginTask implements LoginTask
{
    /**
     * Holds the payload to be sent once a listener asks.
     */
    public ConfigLoginTask(TaskScheduler dispatcher, ValueMap parameters)
    {
        this.dispatcher = dispatcher;
        payload = parameters;
    }

    @Override
    public void setListener(LoginListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean isPending(String token)
    {
        // Without a listener nothing is posted and the call reports not pending.
        if (null == listener)
        {
            return false;
        }
        String jsonString = JsonUtil.toJsonString(payload);
        // The payload goes out serialized to JSON and encrypted, posted on the dispatcher rather
        // than sent inline.
        String encryptedString = DeviceUtil.encryptValue(jsonString);
        DeferredSend sendTask = new DeferredSend(listener, encryptedString);
        dispatcher.post(sendTask);
        return true;
    }

    @Override
    public boolean start(String apiRoot, String passwordHash, String clientVersion)
    {
        return false;
    }

    @Override
    public void cancel()
    {
    }

    private LoginListener listener;
    private TaskScheduler dispatcher;
    private ValueMap payload;
}
