/*
 * Handles taps in the guidance more menu by list position: settings screens, a route-events
 * toggle, a log dump and a set of test notifications. Positions 0, 1 and 5 to 11 close both the
 * more menu and the main menu afterwards. Positions 2 to 4 leave the menus open, and positions
 * beyond 11 do nothing.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;

import se.pridatra.android.client.debug.DebugManager;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.gps.Core;

final class MoreMenuItemClickListener implements AdapterView.OnItemClickListener {
	
	/* Bridges */
	final GuidanceActivity activity;

	MoreMenuItemClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		switch (pos) {

		case 0: {
			//** Open settings
			FlurryAgent.logEvent("Settings opened from guidance");
			Intent intent = ResultReceiverIntents.createIntent(activity, SettingsActivity.class);
			// Started for result with request code 0, the same code used for the other screens
			// opened for result from guidance.
			activity.startActivityForResult(intent, 0);
			
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;
		}

		case 1: {
			//** Toggle events
			if (Core.getInstance().events.isRouteActive()) {
				Core.getInstance().events.finishRoute();
			} else {
				Core.getInstance().events.updateRoute();
				activity.mapRenderer.needsReset = true;
			}
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;
		}

		case 2: {
			activity.startActivityForResult(ResultReceiverIntents.createIntent(activity, SettingsNavigationActivity.class), 0);
			break;
		}

		case 3: {
			String packageName = activity.getPackageName();
			// Starts a log dump through DebugManager and leaves the menus open.
			DebugManager.startLogDump();
			break;
		}

		case 4: {
			/* Code for starting simulation */
			Core.getInstance().events.updateRoute();
			break;			
		}

		case 5: {
			// Positions 5 to 11 pass their own position to showTestNotification, so each entry
			// selects a different test notification.
			activity.showTestNotification(pos);
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;
		}

		case 6: {
			activity.showTestNotification(pos);
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;
		}
		case 7: {
			activity.showTestNotification(pos);
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;
		}
		case 8: {
			activity.showTestNotification(pos);
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;			
		}
		case 9: {
			activity.showTestNotification(pos);
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;			
		}
		case 10: {
			activity.showTestNotification(pos);
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;
		}
		case 11: {
			activity.showTestNotification(pos);
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;			
		}
		}		
	}
}
