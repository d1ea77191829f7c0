package se.pridatra.palette.api;

import se.pridatra.util.SpeedWarning;

/**
 * The position source; it hands the speed warning in force to the screens.
 */
public interface Player {
  public void setListener(SpeedWarning listener);

  public void start();

  public void stop();
}
