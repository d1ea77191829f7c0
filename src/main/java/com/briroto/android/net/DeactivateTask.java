package com.briroto.android.net;

/**
 * Delayed deactivation posted by adjustActiveRefs; clears the engine's pending handle before
 * deactivating.
 */
class DeactivateTask implements Runnable
{
    public DeactivateTask(Engine engine)
    {
        this.engine = engine;
    }

    @Override
    public void run()
    {
        // Skips work if stopped first, since applyActive needs the live session.
        if (engine.started)
        {
            engine.pendingDeactivate = null;
            engine.applyActive(false);
        }
    }

    private Engine engine;
}
