/*
 * Carries one point of interest with a numeric type and up to ten optional text fields. It is read
 * either from a type-dependent layout (stream constructor) or from a flagged layout where each
 * field follows a presence boolean; read and write mirror each other in that layout.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.core.model.io.Streamable;

public class MapMarker implements Streamable {

	/**
	 * The stream constructor reads this as a short, while read and write use an int.
	 */
	public int type = 0;
	public String name = null, description = null, url = null, phone = null, email = null, fax = null,
			mobile = null, openingHours = null, note = null, comment = null;

	public MapMarker() {}

	/**
	 * Reads type, description, url and comment first; the type then decides which extra fields
	 * follow, so each case must match the sender field for field. Types 0 and 1 carry nothing more
	 * and reuse the description as the name. A type without a case, such as 6 or 10, reads nothing
	 * further.
	 */
	public MapMarker(CountingDataInputStream in) {
		type = in.readShort();
		description = in.readString();
		url = in.readShortString();
		comment = in.readString();
		switch (type) {
			case 0:
			case 1:
				name = description;
				break;
			case 2:
				name = in.readShortString();
				phone = in.readShortString();
				break;
			case 3:
				name = in.readShortString();
				email = in.readString();
				fax = in.readShortString();
				mobile = in.readShortString();
				openingHours = in.readString();
				break;
			case 4:
				name = in.readShortString();
				note = in.readString();
				openingHours = in.readString();
				break;
			case 5:
			case 7:
				name = in.readShortString();
				note = in.readString();
				break;
			case 8:
				name = in.readShortString();
				note = in.readString();
				openingHours = in.readString();
				break;
			case 9:
				name = in.readShortString();
				note = in.readString();
				openingHours = in.readString();
				break;
			case 11:
				name = in.readShortString();
				note = in.readString();
				break;
			default:
				break;
		}
	}

	@Override
	public final Streamable read(CountingDataInputStream in) {
		// Flags arrive in the order write emits them; a false flag leaves that field with its
		// previous value.
		type = in.readInt();
		if(in.readBoolean())
			name = in.readShortString();
		if(in.readBoolean())
			description = in.readString();
		if(in.readBoolean())
			url = in.readShortString();
		if(in.readBoolean())
			phone = in.readShortString();
		if(in.readBoolean())
			email = in.readString();
		if(in.readBoolean())
			fax = in.readShortString();
		if(in.readBoolean())
			mobile = in.readShortString();
		if(in.readBoolean())
			openingHours = in.readString();
		if(in.readBoolean())
			note = in.readString();
		if(in.readBoolean())
			comment = in.readString();
		return this;
	}

	@Override
	public final void write(ProtocolWriter out) throws IOException {
		// Null and empty fields both go out as a false flag. Name, url, phone, fax and mobile use
		// the short string form and the others the normal one, matching read.
		out.writeInt(type);
		if(name != null && name.length()>0) {
			out.writeBoolean(true);
			out.writeShortString(name);
		} else
			out.writeBoolean(false);
		if(description != null && description.length()>0) {
			out.writeBoolean(true);
			out.writeString(description);
		} else
			out.writeBoolean(false);
		if(url != null && url.length()>0) {
			out.writeBoolean(true);
			out.writeShortString(url);
		} else
			out.writeBoolean(false);
		if(phone != null && phone.length()>0) {
			out.writeBoolean(true);
			out.writeShortString(phone);
		} else
			out.writeBoolean(false);
		if(email != null && email.length()>0) {
			out.writeBoolean(true);
			out.writeString(email);
		} else
			out.writeBoolean(false);
		if(fax != null && fax.length()>0) {
			out.writeBoolean(true);
			out.writeShortString(fax);
		} else
			out.writeBoolean(false);
		if(mobile != null && mobile.length()>0) {
			out.writeBoolean(true);
			out.writeShortString(mobile);
		} else
			out.writeBoolean(false);
		if(openingHours != null && openingHours.length()>0) {
			out.writeBoolean(true);
			out.writeString(openingHours);
		} else
			out.writeBoolean(false);
		if(note != null && note.length()>0) {
			out.writeBoolean(true);
			out.writeString(note);
		} else
			out.writeBoolean(false);
		if(comment != null && comment.length()>0) {
			out.writeBoolean(true);
			out.writeString(comment);
		} else
			out.writeBoolean(false);
	}

	/**
	 * Returns the name, which is null when the marker has none.
	 */
	public String toString() {
		return name;
	}
}
