/*
 * Home-screen widget provider that, on every update, wires the widget's take-me-home button to
 * open the public-transport search activity with an "activityBehaviour" extra of 8.
 */
package se.pridatra.android.client.activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

public class HomeWidget extends AppWidgetProvider
{
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    // Updating by component name pushes the same layout to every placed instance of this widget,
    // so the appWidgetIds array passed in is not used.
    ComponentName componentName = new ComponentName(context, HomeWidget.class);
    Intent intent = new Intent(context, PublicTransportFindActivity.class);
    intent.putExtra("activityBehaviour", 8);
    // 134217728 is PendingIntent.FLAG_UPDATE_CURRENT, so later updates replace this intent's
    // extras instead of reusing old ones; Android 12 and later also require it to be immutable.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 134217728 | PendingIntent.FLAG_IMMUTABLE);
    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_home);
    // Only this button gets a click action; the rest of the widget layout stays inert.
    remoteViews.setOnClickPendingIntent(R.id.take_me_home_button, pendingIntent);
    appWidgetManager.updateAppWidget(componentName, remoteViews);
  }
}
