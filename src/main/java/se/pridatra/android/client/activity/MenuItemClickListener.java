/*
 * Turns a click in the side menu into navigation. The row id is either a string resource id or one
 * fixed debug id, and it picks the intent to build. Search screens also get a search type and an
 * activity context stored in the intent. The owning activity's drawer is closed, and the intent,
 * if one was built, is started for a result from that activity.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.ResultReceiverIntents;

public final class MenuItemClickListener
    implements AdapterView.OnItemClickListener
{
    public MenuItemClickListener(BaseActivity activity) {
        baseActivity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        Intent intent = null;
        // The row's id, not its position, selects the target. Ids with no case leave intent null,
        // so the click only closes the drawer.
        switch ((int)id) {
        default:
            break;

        // This fixed id opens the debug settings screen.
        case 61231223:
            intent = ResultReceiverIntents.createIntent(baseActivity, SettingsDebugActivity.class);
            break;

        case R.string.BUTTON_FIND_PLACES:
            intent = ResultReceiverIntents.createIntent(baseActivity, FindPlacesActivity.class);
            break;

        // Company and person search open the same FindGeneralActivity and differ only by the
        // search type and activity context values stored in the intent.
        case R.string.BUTTON_FIND_COMPANY:
            intent = ResultReceiverIntents.createIntent(baseActivity, FindGeneralActivity.class);
            BaseActivity.putSearchType(intent, 4);
            ResultReceiverIntents.putActivityContext(intent, 3);
            break;

        case R.string.BUTTON_FIND_PERSON:
            intent = ResultReceiverIntents.createIntent(baseActivity, FindGeneralActivity.class);
            BaseActivity.putSearchType(intent, 6);
            ResultReceiverIntents.putActivityContext(intent, 2);
            break;

        case R.string.SETTINGS_MAP:
            intent = ResultReceiverIntents.createIntent(baseActivity, SettingsMapActivity.class);
            break;

        case R.string.SETTINGS_GPS:
            // GPS settings open the system location settings screen instead of an app activity.
            // NO_HISTORY keeps that screen off the back stack once it is left.
            intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            break;

        case R.string.SETTINGS_GENERAL:
            intent = ResultReceiverIntents.createIntent(baseActivity, SettingsGeneralActivity.class);
            break;

        case R.string.SETTINGS_NAVIGATION:
            intent = ResultReceiverIntents.createIntent(baseActivity, SettingsNavigationActivity.class);
            break;

        case R.string.SETTINGS_SPEED_ALERTS:
            intent = ResultReceiverIntents.createIntent(baseActivity, SettingsSpeedAlertsActivity.class);
            break;
        }
        // The menu is closed before anything is launched. The map screen closes it at once,
        // the others animate it closed.
        if (baseActivity.drawer != null && baseActivity.drawer.isOpened())
        {
            if (baseActivity instanceof ShowMapActivity) {
                baseActivity.drawer.close();
            } else {
                baseActivity.drawer.animateClose();
            }
        }
        if (intent != null)
        {
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing copy of the target activity instead of
            // stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Every target, including the system settings intent, gets CLEAR_TOP and is started
            // with the same request code 0.
            baseActivity.startActivityForResult(intent, 0);
        }
    }

    final BaseActivity baseActivity;
}
