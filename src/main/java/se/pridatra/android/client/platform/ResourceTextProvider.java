package se.pridatra.android.client.platform;

import android.content.res.Resources;

import se.pridatra.core.api.ResourceIds;
import se.pridatra.palette.api.Strings;

public final class ResourceTextProvider implements Strings {
	private Resources resources;

	public ResourceTextProvider(Resources resources) {
		this.resources = resources;
	}

	@Override
	public final String lookupString(int id) {
		// Ids at or past the table length, or without a text, return a marker text instead of
		// throwing; negative ids are not checked.
		if (id < ResourceIds.ids.length && ResourceIds.ids[id] != 0) {
			// Removes every "$s" placeholder from the text.
			return resources.getString(ResourceIds.ids[id]).replace("$s", "");
		}
		return "Invalid resourceId: " + id;
	}

	public final Resources getResources() {
		return resources;
	}

}
