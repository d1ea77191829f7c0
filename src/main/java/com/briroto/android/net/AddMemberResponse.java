/*
 * Parses the JSON reply to an add-member request while pushed on the parser. It reads the result
 * at depth 1 and the invite, time and error fields at depth 2, and pops itself from the parser
 * when the depth-1 object closes.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

/**
 * Parses the responses for adding a member. 
 * 
 */
class AddMemberResponse extends ApiResponse {

	public AddMemberResponse() {
		// Created up front so that an invite field has a membership to write into whenever it
		// arrives.
		membership = new GroupMembership();
	}
	@Override public boolean value(int depth,JsonValueReader reader) {
		switch (depth) {
		case 1:
			if (currentName.equals("result")) {
				result = reader.getString(true);
			}
			break;

		case 2:
			if (currentName.equals("invite")) {
				membership.setInviteCode(reader.getString(true));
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

	public Member membership;
}
