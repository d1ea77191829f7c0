/*
 * Builds display text for a place: its name alone or, while navigation is active, a formatted
 * message combining the name with the URL-encoded route title. A variant appends a space and a
 * suffix.
 */
package se.pridatra.android.client.util;

import se.pridatra.gps.Core;
import se.pridatra.gps.Navigation;
import se.pridatra.model.Place;
import se.pridatra.util.Utils;

public final class LocalizedText {
	
	public static String localize(Place place) {
		Navigation navigation = Core.getInstance().navigator;
		String text = place.getName();
		if (navigation != null && navigation.isActive()) {
			text = Utils.formatMessage(952, text, Utils.urlEncode(navigation.getRoute().title));
		}
		return text;
	}
	
	public static String localizeWithSuffix(Place place, String suffix) {
		return LocalizedText.localize(place) + " " + suffix;
	}

}
