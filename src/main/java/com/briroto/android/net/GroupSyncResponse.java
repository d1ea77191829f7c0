/*
 * Parses a group sync reply, reading the result at depth 1 and the time and error fields at depth
 * 2. A depth-2 type field picks a nested parser: a GroupResponse for group, or an EventsResponse
 * for events. The nested parser shares this parser and is pushed onto its handler stack to take
 * over the values that follow. Any other type records a failure result with a group error. Closing
 * the depth-1 object pops this handler.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonValueReader;

/**
 * Parses the response for a group sync command.
 * 
 */
class GroupSyncResponse extends ApiResponse {
	@Override public boolean value(int depth,JsonValueReader reader) {
		switch (depth) {
			case 1:
				if (currentName.equals("result")) {
					result = reader.getString(true);
				}
				break;

			case 2:
				if (currentName.equals("type")) {
					String type = reader.parseString(true);
					// Hand the rest of the object to a nested response parser
					if (type.equals("group")) {
						groupInfo = new GroupResponse(2);
						groupInfo.parser = parser;
						parser.pushHandler(groupInfo);
					} else if (type.equals("events")) {
						eventsResponse = new EventsResponse();
						eventsResponse.parser = parser;
						parser.pushHandler(eventsResponse);
					} else {
						result = PhoneUtil.literal("failure");
						error = PhoneUtil.literal("group");
					}
				} else if (currentName.equals("time")) {
					time = reader.getLong();
				} else if (currentName.equals("error")) {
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

	/**
	 * Each stays null unless its matching type was seen.
	 */
	public GroupResponse groupInfo;
	public EventsResponse eventsResponse;
}
