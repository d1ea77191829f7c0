/*
 * While active, reports battery-style device level and status through the app reporter on a timer.
 * start() records the level and schedules timer id 8578. Each tick sends a report only when the
 * level fell by more than 10 since the previous check, then reschedules while active. stop()
 * clears active first and forces a final report, so that call does not reschedule.
 */
package se.pridatra.route.guide;

import se.pridatra.app.App;
import se.pridatra.app.DeviceStatus;
import se.pridatra.palette.api.AppServices;
import se.pridatra.app.common.TextTable;
import se.pridatra.app.io.TimerListener;
import se.pridatra.app.route.Position;

public final class StatusReporter implements TimerListener
{
    private float lastLevel = 0.0F;
    public boolean active = false;

    public final void reset()
    {
        lastLevel = 0.0F;
        active = false;
    }

    public final void start()
    {
        lastLevel = App.getInstance().device.getLevel();
        active = true;
        App.getInstance().timer.schedule(300000L, (short)8578, this);
    }

    public final void stop()
    {
        active = false;
        report(4, true);
    }

    private void report(int reason, boolean force)
    {
        final DeviceStatus device = App.getInstance().device;
        final Position position = App.getInstance().location.position;
        // Status is read before update(), while the level is read after it.
        final int status = device.getStatus();
        final TextTable texts = AppServices.Texts;
        device.update();
        final float level = device.getLevel();
        if (lastLevel - level > 10.0F || force)
            App.getInstance().reporter.send(position, null, AppServices.fastMath.toIntRounded(level), status, reason);
        if (active)
            App.getInstance().timer.schedule(300000L, (short)8578, this);
        // Stored on every call, so a drop is measured from the previous check, not from the last
        // report sent.
        lastLevel = level;
    }

    @Override
    public final void onTimer(short id, Object data)
    {
        switch (id)
        {
            case 8578:
                report(2, false);
                break;
            default:
                break;
        }
    }
}
