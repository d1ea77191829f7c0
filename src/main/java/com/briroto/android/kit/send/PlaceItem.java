package com.briroto.android.kit.send;

import com.briroto.android.api.GPlace;

/**
 * A destination row for a known place (a recent place, or the destination already chosen). The
 * extra line is the given text, else the place's address.
 */
class PlaceItem extends DestinationItem {
	private GPlace place;
	private String extraInfo;

	PlaceItem(GPlace place, String extraInfo, boolean dismissOnSelect, ItemKind kind) {
		super();
		this.place = place;
		this.extraInfo = extraInfo;
		this.dismissOnSelect = dismissOnSelect;
		this.kind = kind;
	}

	@Override
	protected String getName() {
		return SendUtils.normalizeText(place.getName());
	}

	@Override
	protected String getExtraInfo() {
		return SendUtils.normalizeText((null != extraInfo) ? extraInfo : place.getAddress());
	}

	@Override
	protected double getLatitude() {
		return place.getLatitude();
	}

	@Override
	protected double getLongitude() {
		return place.getLongitude();
	}
}
