package prirotor.map;

import prirotor.DataCursor;

/**
Converts label text to upper case.
*/
public final class UpperCaseText extends LabelText {
	/** @see LabelText#getText */
	@Override
	public final String getText(DataCursor data) {
		return data.getStringAt(this.getTextIndex()).toUpperCase();
	}
}
