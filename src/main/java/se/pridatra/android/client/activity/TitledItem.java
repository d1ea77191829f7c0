/*
 * A plain row with a title and an id chosen by the caller and no image. getId returns exactly the
 * constructor's id, so callers can choose an action by it.
 */
package se.pridatra.android.client.activity;

import android.widget.ImageView;

import se.pridatra.android.client.util.RowItem;

public final class TitledItem extends RowItem {
    public TitledItem(BaseActivity activity, String title, long id) {
        this.title = null;
        this.id = -1L;
        this.baseActivity = activity;
        this.title = title;
        this.id = id;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final void bindImage(ImageView image) {
    }

    @Override
    public final long getId() {
        return id;
    }

    String title;
    long id;
    final BaseActivity baseActivity;
}
