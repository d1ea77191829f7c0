/*
 * Parses the reply to a leave request: the result at depth 1, and the time, error and error detail
 * at depth 2. It pops itself from the parser when the depth-1 object closes.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

/**
 * Parser for simple response to indicate leaving a group. 
 */
class LeaveGroupResponse extends ApiResponse {
	@Override public boolean value(int depth,JsonValueReader reader) {
		switch (depth) {
			case 1:
				if (currentName.equals("result")) {
					result = reader.getString(true);
				}
				break;

			case 2:
				if (currentName.equals("time")) {
					time = reader.getLong();
				} else if (currentName.equals("error")) {
					// LeaveGroupRequest treats an error of group as a missing group and drops it
					// as left.
					error = reader.getString(true);
				} else if (currentName.equals("error_detail")) {
					errorDetail = reader.getString(true);
				}
				break;

			default:
				break;
		}

		return true;
	}

	@Override public boolean endObject(int depth) {
		switch (depth) {
			case 1:
				parser.popHandler();
				break;

			default:
				break;
		}

		return true;
	}
}
