package se.pridatra.android.client.drawer;

import android.widget.ImageView;

import se.pridatra.android.client.util.RowItem;
import se.pridatra.model.ServiceInfo;

/**
 * One entry of the drawer menu: an icon (a drawable name), a title, an id (the title's string
 * resource, or the kind of a service entry) and the tag of the activity it opens, null for a
 * parent that only opens its children. Children are shown as rows of the parent's child list.
 */
public final class MenuEntry extends DrawerItem<ServiceInfo> {

	private final String iconName;
	private final String title;
	private final long id;
	private final String activityTag;
	private final int mode;

	public MenuEntry(String iconName, String title, int id, String activityTag) {
		this(iconName, title, id, activityTag, 0);
	}

	public MenuEntry(String title, int id, String activityTag) {
		this(null, title, id, activityTag, 0);
	}

	/** An entry whose activity opens in the given search mode. */
	public MenuEntry(String title, int id, String activityTag, int mode) {
		this(null, title, id, activityTag, mode);
	}

	/** An entry for a service the server offers; its id is the service kind. */
	public MenuEntry(ServiceInfo service) {
		this(null, service.name, service.kind, null, 0);
		this.value = service;
	}

	private MenuEntry(String iconName, String title, long id, String activityTag, int mode) {
		this.iconName = iconName;
		this.title = title;
		this.id = id;
		this.activityTag = activityTag;
		this.mode = mode;
	}

	public final void addChild(MenuEntry child) {
		addChild(child.new Row());
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public final long getId() {
		return id;
	}

	/** The name of the activity the entry opens, null for a parent entry. */
	public final String getActivityTag() {
		return activityTag;
	}

	@Override
	public final void loadIcon(ImageView imageView) {
		int resId = iconName == null ? 0
				: imageView.getResources().getIdentifier(iconName, "drawable", imageView.getContext().getPackageName());
		if (resId != 0) {
			imageView.setImageResource(resId);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	/** Entries with an icon keep the arrow's space so their titles line up with parents'. */
	@Override
	public final boolean reservesArrowSpace() {
		return iconName != null;
	}

	/** The entry as a row of its parent's child list. */
	final class Row extends RowItem {

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public long getId() {
			return id;
		}
	}
}
