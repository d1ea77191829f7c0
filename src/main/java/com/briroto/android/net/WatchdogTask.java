package com.briroto.android.net;

/* package */ class WatchdogTask implements Runnable
{
    public WatchdogTask(Engine engine)
    {
        this.engine = engine;
        // Captured once at construction; the timer is only created after start(), so this is
        // non-null.
        messageStore = this.engine.getSessionSettings();
    }

    @Override
    public void run()
    {
        // Re-evaluates readiness each tick; updateWatchdog may stop this timer.
        boolean ready = engine.isReady();
        messageStore.setEnabled(ready);
        engine.updateWatchdog(ready);
    }

    private Engine engine;
    private ShareListener messageStore;
}
