package com.briroto.android.net;

/**
 * @exclude
 *
 * Runs one tick of the location simulator.
 *
 */
public class LocationSimulatorTask implements Runnable {

    private LocationSimulator owner;

    public LocationSimulatorTask(LocationSimulator owner) {
        this.owner = owner;
    }

    @Override public void run() {
        owner.tick();
    }
}
