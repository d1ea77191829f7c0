/*
 * Section title row whose only content is its text, returned as its name.
 */
package com.briroto.android.kit.send;

class HeaderItem extends DestinationItem {
	private String text;

	HeaderItem(String text) {
		super();
		this.text = text;
	}

	@Override
	protected String getName() {
		return text;
	}
}
