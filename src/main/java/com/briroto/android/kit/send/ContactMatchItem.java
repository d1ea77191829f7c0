/*
 * List entry for one address of a matched contact. Its name is the contact's name plus the address
 * label in parentheses, and its extra info is the address. It has no coordinates until
 * setResolvedPlace stores a geocoded place.
 */
package com.briroto.android.kit.send;

import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.net.AddressInfo;
import com.briroto.android.net.Contact;
import com.briroto.android.net.PlaceDetails;

class ContactMatchItem extends DestinationItem {
	private AddressInfo contact;
	private Contact contactEntry;
	private PlaceDetails resolvedPlace;

	ContactMatchItem(AddressInfo contact, Contact contactEntry) {
		super();
		this.contact = contact;
		this.contactEntry = contactEntry;
		this.kind = ItemKind.SEARCH_CONTACT;
	}

	@Override
	protected String getName() {
		String label = contact.getLabel();
		// Appends the address label in parentheses when one is present.
		return SendUtils.normalizeText(contactEntry.getName()) + (PhoneUtil.isEmpty(label) ? "" : " (" + label + ")");
	}

	@Override
	protected String getExtraInfo() {
		return SendUtils.normalizeText(contact.getAddress());
	}

	@Override
	protected double getLatitude() {
		// Returns NaN until a place is resolved, so DestinationFragment.selectItem sees no valid
		// coordinates and geocodes the address text instead.
		return resolvedPlace == null ? Double.NaN : resolvedPlace.getLatitude();
	}

	@Override
	protected double getLongitude() {
		return resolvedPlace == null ? Double.NaN : resolvedPlace.getLongitude();
	}

	@Override
	protected void setResolvedPlace(PlaceDetails place) {
		this.resolvedPlace = place;
	}
}
