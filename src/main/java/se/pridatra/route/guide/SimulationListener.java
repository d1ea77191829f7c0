/*
 * Receives simulated fixes and supplies the speed used for each step.
 */
package se.pridatra.route.guide;

import se.pridatra.model.GpsFix;

public interface SimulationListener
{
    void onPosition(GpsFix position);

    int getSpeed();
}
