package se.pridatra.android.client.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;

import se.pridatra.android.client.debug.DebugManager;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.gps.Core;

/**
 * More-menu item handler; pos is the list row index.
 */
final class GuidanceActivity$14 implements AdapterView.OnItemClickListener {
	
	/* Bridges */
	final GuidanceActivity activity;

	GuidanceActivity$14(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		switch (pos) {

		case 0: {
			//** Open settings
			FlurryAgent.logEvent("Settings opened from guidance");
			Intent intent = ResultReceiverIntents.createIntent(activity, SettingsActivity.class);
			activity.startActivityForResult(intent, 0);
			
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;
		}

		case 1: {
			//** Toggle events
			if (Core.getInstance().events.isActive()) {
				Core.getInstance().events.deactivate();
			} else {
				Core.getInstance().events.activate();
				activity.mapRenderer.needsReset = true;
			}
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;
		}

		// Unlike most rows, rows 2 to 4 leave both menus open.
		case 2: {
			GuidanceActivity.showRouteOptions(activity);
			break;
		}

		case 3: {
			String packageName = activity.getPackageName();
			DebugManager.startLogDump();
			break;
		}

		case 4: {
			/* Code for starting simulation */
			activity.navigation.setSimulation(true);
			break;			
		}

		// Rows 5 to 11 all go to showGuidanceOption with their own index and close both menus.
		case 5: {
			GuidanceActivity.showGuidanceOption(activity, pos);
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;
		}

		case 6: {
			GuidanceActivity.showGuidanceOption(activity, pos);
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;
		}
		case 7: {
			GuidanceActivity.showGuidanceOption(activity, pos);
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;
		}
		case 8: {
			GuidanceActivity.showGuidanceOption(activity, pos);
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;			
		}
		case 9: {
			GuidanceActivity.showGuidanceOption(activity, pos);
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;			
		}
		case 10: {
			GuidanceActivity.showGuidanceOption(activity, pos);
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;
		}
		case 11: {
			GuidanceActivity.showGuidanceOption(activity, pos);
			activity.moreMenuDialog.dismiss();
			activity.menuDialog.dismiss();
			break;			
		}
		}		
	}
}
