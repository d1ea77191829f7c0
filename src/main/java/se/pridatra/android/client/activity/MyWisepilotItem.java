/*
 * A row for its activity that holds either a journey entry, titled by the entry's title, or a
 * fixed entry with a short code and its own text. bindImage leaves the image untouched.
 */
package se.pridatra.android.client.activity;

import android.widget.ImageView;

import se.pridatra.android.client.util.RowItem;
import se.pridatra.model.Entry;

final class MyWisepilotItem extends RowItem {
    /**
     * Journey rows keep code at -1, and coded rows keep journey null. A caller can tell the two
     * kinds apart by checking for a null journey.
     */
    public MyWisepilotItem(MyWisepilotActivity activity, Entry journey) {
        this.journey = null;
        this.code = -1;
        this.text = "";
        this.activity = activity;
        this.journey = journey;
        text = journey.title;
    }

    public MyWisepilotItem(MyWisepilotActivity activity, short code, String text) {
        journey = null;
        this.code = -1;
        this.text = "";
        this.activity = activity;
        this.code = code;
        this.text = text;
    }

    public final short getCode() {
        return code;
    }

    public final Entry getJourney() {
        return journey;
    }

    @Override
    public final void bindImage(ImageView image) {
    }

    @Override
    public final String getTitle() {
        return text;
    }

    final MyWisepilotActivity activity;
    private short code;
    private String text;
    private Entry journey;
}
