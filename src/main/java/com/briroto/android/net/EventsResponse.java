/*
 * Parses a group events reply into a list of GroupEvent objects, plus a next cursor read at depth
 * 2. Each depth-4 object starts a fresh GroupEventItem whose invite defaults to an empty string,
 * and its type, member and invite fields fill it in. When that object closes, the item is kept
 * only if it has a type. Closing the depth-2 object pops the handler.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;
import com.briroto.android.json.JsonValueReader;

/**
 * A class for parsing JSON group event response data.
 * 
 */
class EventsResponse extends ApiResponse {
	public EventsResponse() {
		events = new VectorArray<GroupEvent>();
	}

	@Override public boolean value(int depth,JsonValueReader reader) {
		switch (depth) {
			case 2:
				if (currentName.equals("next")) {
					nextCursor = reader.getLong();
				}
				break;

			case 4:
				if (currentName.equals("type")) {
					currentEvent.eventType = reader.getString(true);
				} else if (currentName.equals("member")) {
					currentEvent.memberId = reader.getString(true);
				} else if (currentName.equals("invite")) {
					currentEvent.invite = reader.getString(true);
				}
				break;

			default:
				break;
		}

		return true;
	}

	@Override public boolean startObject(int depth) {
		switch(depth) {
			case 4:
				currentEvent = new GroupEventItem();
				currentEvent.invite = PhoneUtil.emptyString();
				break;

			default:
				break;
		}

		return true;
	}

	@Override public boolean endObject(int depth) {
		switch (depth) {
			case 4:
				if (!PhoneUtil.isEmpty(currentEvent.eventType)) {
					events.addElement(currentEvent);
				}
				break;

			case 2:
				parser.popHandler();
				break;

			default:
				break;
		}

		return true;
	}

	/**
	 * Stays 0 unless a next field is read.
	 */
	public long nextCursor = 0;
	public VectorArray<GroupEvent> events;

	public GroupEvent currentEvent;
}
