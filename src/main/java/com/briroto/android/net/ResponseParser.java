package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

/**
 * Handles parsing the response from server
 */
class ResponseParser extends ApiResponse
{
	@Override
	public boolean value(int hint, JsonValueReader parser) {
		// See which field this is and store
		if (currentName.equals("result")) {
			// Unrecognised field names are consumed and ignored so parsing continues.
			result = parser.getString(true);
		} else if (currentName.equals("time")) {
			time = parser.getLong();
		} else if (currentName.equals("error")) {
			error = parser.getString(true);
		} else if (currentName.equals("errorDetail")) {
			errorDetail = parser.getString(true);
		}

		// Tell caller we processed the value
		return true;
	}

	@Override
	public boolean endObject(int hint) {
		// Tell the parser the top level object is done
		if (1 == hint) {
			parser.popHandler();
		}

		// Tell caller we processed the value
		return true;
	}
}
