package com.briroto.android.kit.send;

import com.briroto.android.net.PlaceDetails;

/**
 * A row of the destination list. Subclasses give the name, the extra line (an address) and the
 * coordinates; NaN coordinates mean the address must be geocoded when the row is chosen.
 * distance and bearing stay NaN until the fragment computes them from the current location.
 */
abstract class DestinationItem {
	ItemKind kind;
	/**
	 * Set for rows whose choice closes the destination screen at once.
	 */
	boolean dismissOnSelect;
	float distance = Float.NaN;
	float bearing = Float.NaN;

	DestinationItem() {
	}

	protected abstract String getName();

	protected String getExtraInfo() {
		return null;
	}

	protected double getLatitude() {
		return Double.NaN;
	}

	protected double getLongitude() {
		return Double.NaN;
	}

	/**
	 * Called with the place that geocoding the extra line gave, once the user has confirmed it.
	 */
	protected void setResolvedPlace(PlaceDetails place) {
	}
}
