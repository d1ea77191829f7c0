/*
 * Keeps one shared instance that handles each GPS fix in two steps. First it compares the
 * configured debug-logging state with the user setting, and after a run of disagreements it posts
 * message 4 to BaseActivity's handler. Then it shifts the fix's coordinates by an offset taken
 * from the table-based sine and cosine, and passes the changed fix to Core's event dispatcher.
 * Speed-warning listeners are added to or removed from Core's ad tracker.
 */
package se.pridatra.android.client.platform;

import android.location.Location;
import android.os.Message;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.util.NotificationQueue;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.GpsFix;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.Player;
import se.pridatra.util.SpeedWarning;

/**
 * Moves incoming GPS fixes forward by the distance travelled and dispatches them.
 */
public final class LocationTracker implements Player {
// ------------------------------ FIELDS ------------------------------

  private static LocationTracker instance = new LocationTracker();
  public static Location lastLocation = null;
  private int countdown = 0;

  private LocationTracker() {
  }

  public static LocationTracker getInstance() {
    return instance;
  }

  public final void updatePosition(GpsFix gpsFix) {
    try {
      UserSettings settings = UserSettings.getInstance();
      boolean debugLogging = AppServices.config.isEnabled();
      // countdown falls on each fix where the two flags differ and resets to 5 when they agree.
      // The fifth mismatch in a row posts the message. Because countdown starts at 0, the first
      // mismatch posts at once if no agreeing fix has come yet.
      if (debugLogging != settings.debugLogging) {
        countdown--;
      } else {
        countdown = 5;
      }
      if (countdown <= 0) {
        countdown = 5;
        Message msg = new Message();
        msg.what = 4;
        msg.obj = debugLogging;
        BaseActivity.handler.sendMessage(msg);
      }
    } catch (RuntimeException e) {
      // A failure in this check is only logged, so the position update below still runs.
      AppServices.logger.log(e.getMessage());
    }

    float dist = gpsFix.speed * 8f / (1000 * 3000f);

    float f = AppServices.fastMath.cosine(gpsFix.latitude);
    float s = AppServices.fastMath.sine(gpsFix.angleDelta) * dist;
    // Dividing by the cosine of the latitude widens the longitude step; at 60 degrees the table
    // gives 0.5, so the step doubles.
    float c = AppServices.fastMath.cosineDegrees(gpsFix.angleDelta) * dist / f;

    gpsFix.latitude += s;
    gpsFix.longitude += c;

    Core.getInstance().events.updatePosition(gpsFix, false, -1);
  }

  @Override
  public final void setListener(SpeedWarning listener) {
    if (listener.hasCameraDistance()) {
      Core.getInstance().adTracker.onEventAdded(listener);
    } else {
      Core.getInstance().adTracker.onEventRemoved(listener);
    }
  }

  @Override
  public final void start() {
    ((NotificationQueue)Core.getInstance().adTracker).clearDismissedWarningPosition();
  }

  @Override
  public final void stop() {
    //ignore
  }
}
