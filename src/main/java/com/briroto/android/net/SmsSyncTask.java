package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformFactory;

class SmsSyncTask implements SessionListener
{
    public SmsSyncTask()
    {
    }

    //=========================
    // SessionListener Methods
    //=========================

    @Override
    public void setSession(Session session)
    {
        _session = session;
        if (_session.isBackgroundEnabled())
        {
            // Start looking at most 52 hours back.
            SettingsStore settings = _session.getSettings();
            long smsTs = settings.getConfig().getLong(PhoneUtil.text("g.smsTs"));
            smsTs = Math.max(smsTs, _session.getTime() - 187200000L);

            // We're actually going to start the scanner now!
            _smsReader = PlatformFactory.createScheduler(_session.getPlatform().getContext());
            _smsReader.schedule(smsTs, new SmsSyncListener(this, _session));
        }
    }

    @Override
    public void stop()
    {
        if (_smsReader != null)
        {
            _smsReader.stop();
        }
        _session = null;
    }

    private Session                    _session;
    private com.briroto.android.hal.Scheduler _smsReader;
}
