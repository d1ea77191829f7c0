package com.briroto.android.net;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.PhoneUtil;

class SmsSyncListener implements com.briroto.android.hal.Notifier
{
    public SmsSyncListener(SmsSyncTask owner, Session session)
    {
        this.owner = owner;
        _session   = session;
    }

    @Override
    public void notifyDelayed(GCommon context, long timestamp)
    {
        SettingsStore settings = _session.getSettings();
        if (timestamp > settings.getConfig().getLong(PhoneUtil.text("g.smsTs")))
        {
            settings.getConfig().put(PhoneUtil.text("g.smsTs"), timestamp);
            settings.save();
        }
    }

    @Override
    public void notifyEvent(long timestamp, String message, String target)
    {
        if (_session.isStarted())
        {
            PrivateInvite msg = (PrivateInvite)BrirotoFactory.createUser(0, null, message);
            if (msg != null)
            {
                msg.setCreatedTime(timestamp);
            }
            _session.updateEntry(target, 1, msg);
        }
    }

    final SmsSyncTask                    owner;
    private Session                    _session;
}
