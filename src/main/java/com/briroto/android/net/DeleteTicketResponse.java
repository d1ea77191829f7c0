package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

/**
 * Reads the top-level fields of a delete reply; unknown keys are ignored.
 */
class DeleteTicketResponse extends ApiResponse
{
	/**
	 * Handle a value in one of the sub-handlers.
	 *
	 * @param	type 		State defining particular type of sub-handler.
	 * @param	reader		Object for reading value of the key/value pair.
	 */
	@Override
	public boolean value(int type, JsonValueReader reader) {
		if (currentName.equals("result")) {
			result = reader.getString(true);
		} else if (currentName.equals("time")) {
			time = reader.getLong();
		} else if (currentName.equals("error")) {
			error = reader.getString(true);
		} else if (currentName.equals("error_detail")) {
			errorDetail = reader.getString(true);
		}
		return true;
	}

	@Override
	public boolean endObject(int type) {
		// Type 1 is the outermost object; closing it hands parsing back to the previous handler.
		if (1 == type) {
			parser.popHandler();
		}
		return true;
	}
}
