package se.pridatra.android.client.ads;

public enum AdSpace {

	/**
	 * Every unit-id is set here, so hasUnitId is true for all constants as declared.
	 */
	MAP_TOP_BANNER_AD_SPACE("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"),
	SEARCH_LIST_BOTTOM_BANNER_AD_SPACE("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"),
	DETAILS_BOTTOM_BANNER_AD_SPACE("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"),
	ROUTE_INTERSTITIAL_AD_SPACE("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

	/**
	 * The unit-id associated with this AdSpace
	 */
	private String unitId;

	/**
	 * An enumerated ad space
	 *
	 * @param unitId the unit-id given by the ad-supplier
	 */
	AdSpace(String unitId) {
		this.unitId = unitId;
	}

	/**
	 * Return the unit-id for this AdSpace
	 *
	 * @return the unit-id, or null if not defined
	 */
	public final String getUnitId() {
		return unitId;
	}

	/**
	 * Test if this AdSpace has a defined unit-id
	 *
	 * @return true if unit-id is set, otherwise false
	 */
	public final boolean hasUnitId() {
		// Only null counts as undefined; an empty string would still report true.
		return unitId != null;
	}
}
