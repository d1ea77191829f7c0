package prirotor.map;

import prirotor.DataCursor;

/**
Converts text to title case: the first letter of each word becomes upper case, all other letters
lower case. Words break after either space, apostrophe, slash, minus, or dot.
*/
public final class TitleCaseText extends LabelText {
	/** @see LabelText#getText */
	@Override
	public final String getText(DataCursor data) {
		String text = data.getStringAt(this.getTextIndex());
		int length = text.length();
		StringBuffer buffer = new StringBuffer(length);

		boolean upperCase = true;
		for (int i = 0; i < length; ++i) {
			char c = text.charAt(i);
			if (upperCase) {
				buffer.append(Character.toUpperCase(c));
			} else {
				buffer.append(Character.toLowerCase(c));
			}
			// next char could be upper case?
			upperCase = (c == ' ' || c == '\'' || c == '/' || c == '-' || c == '.');
		}
		return new String(buffer);
	}
}
