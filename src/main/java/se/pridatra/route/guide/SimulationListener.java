package se.pridatra.route.guide;

import se.pridatra.app.route.Position;

public interface SimulationListener
{
    void onPosition(Position position);

    int getSpeed();
}
