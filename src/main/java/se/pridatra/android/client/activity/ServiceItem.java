/*
 * A row in the more-services list, built either from a ServiceInfo or from a plain icon name,
 * title and index. getTitle prefers the service's name. bindImage picks a drawable name by
 * matching the service name, then by service kind, and adds pressed and focused images when a
 * drawable with a "_selected" suffix exists.
 */
package se.pridatra.android.client.activity;

import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

import se.pridatra.android.client.util.RowItem;
import se.pridatra.model.ServiceInfo;

/** Customized RowItem for {@link se.pridatra.android.client.activity.MoreActivity}. */
public final class ServiceItem extends RowItem
{
	final MoreActivity activity;


	/* Known service names */

	private static final String SERVICE_NAME_OAMTC = "\u00d6AMTC Nothilfe";

	private static final String SERVICE_NAME_ROUTE_IMPORT = "Routenziele laden";

	private static final String SERVICE_NAME_ROUTE_EXPORT = "Meine Ziele";


	ServiceInfo service = null;

	String title = null;

	String iconName = null;

	/**
	 * Only the icon-name constructor sets this; service items keep -1.
	 */
	int index = -1;

	/** Creates a ServiceItem with an icon name, a title and an index. */
	public ServiceItem(MoreActivity activity, String iconName, String title, int index) {
		super();
		this.activity = activity;
		this.iconName = iconName;
		this.title = title;
		this.index = index;
	}

	/** Creates a ServiceItem from a service definition. */
	public ServiceItem(MoreActivity activity, ServiceInfo service) {
		super();
		this.activity = activity;
		this.service = service;
	}

	@Override
	public final String getTitle() {
		// Service items take the name from their ServiceInfo; other items return the title given
		// at construction.
		return service != null ? service.name : title;
	}

	@Override
	public final void bindImage(ImageView image) {
		String imageName;
		if (service != null) {
			// Exact, case-sensitive name matches are tried first. Several names share one image,
			// and two spellings of one name map to the same drawable.
			if (SERVICE_NAME_OAMTC.equals(service.name)) {
				imageName = "a1_service_nothilfe_sic";
			} else if (SERVICE_NAME_ROUTE_IMPORT.equals(service.name) || SERVICE_NAME_ROUTE_EXPORT.equals(service.name)) {
				imageName = "a1_service_routenziele_sic";
			} else if ("GPS Sender".equals(service.name) || "Problembericht".equals(service.name)) {
				imageName = "a1_service_g_p_s_sender_sic";
			} else if ("Position senden".equals(service.name)) {
				imageName = "a1_service_position_senden_sic";
			} else if ("Geisterfahrer melden".equals(service.name)) {
				imageName = "a1_service_geisterfahrer_sic";
			} else if ("Verkehrsst\u00f6rung".equals(service.name)) {
				imageName = "a1_service_verkehrsstorung_sic";
			} else if ("Radarfalle".equals(service.name) || "RadarFalle".equals(service.name)) {
				imageName = "a1_service_radarfalle_sic";
			} else if ("Gefahrenstelle".equals(service.name)) {
				imageName = "a1_service_gefahrenstelle_sic";
			} else if ("ARB\u00d6-Panne".equals(service.name)) {
				imageName = "a1_service_a_r_b_o_panne_sic";
			} else if ("Wetterwarnung".equals(service.name)) {
				imageName = "a1_service_wetterwarnung_sic";
			} else if ("Kartenfehler".equals(service.name)) {
				imageName = "report_map_error_sic";
			} else {
				// Unmatched names fall back to the kind code: kinds 11, 13 and 20 have their own
				// images, and every other kind uses the generic services image.
				switch (service.kind) {
					case 11:
						imageName = "report_map_error_sic";
						break;
					case 13:
						imageName = "invite_sic";
						break;
					case 20:
						imageName = "track_me_sic";
						break;
					default:
						imageName = "services_sic";
						break;
				}
			}
		} else {
			imageName = iconName;
		}
		// Drawables are looked up by name at run time in the application's package. getIdentifier
		// yields 0 when no drawable has that name, which is how a missing selected variant is
		// detected.
		final int normalResId = activity.getResources().getIdentifier(imageName, "drawable", activity.getApplicationContext().getPackageName());
		final int selectedResId = activity.getResources().getIdentifier(imageName + "_selected", "drawable", activity.getApplicationContext().getPackageName());
		if (selectedResId != 0) {
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, activity.getResources().getDrawable(selectedResId));
			states.addState(new int[] { android.R.attr.state_focused }, activity.getResources().getDrawable(selectedResId));
			// An empty state set matches every state, and the drawable uses the first matching
			// entry, so this must be added last or the pressed and focused images would never
			// show.
			states.addState(new int[] { }, activity.getResources().getDrawable(normalResId));
			image.setImageDrawable(states);

		} else {
			image.setImageResource(normalResId);
		}
	}

}
