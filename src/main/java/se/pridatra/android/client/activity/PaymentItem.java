/*
 * A row showing one payment method, given as a MapMarker, on the shop payment screen.
 */
package se.pridatra.android.client.activity;

import android.widget.ImageView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.RowItem;
import se.pridatra.model.MapMarker;

final class PaymentItem extends RowItem {

    public PaymentItem(ShopPaymentActivity activity, MapMarker method) {
        this.paymentActivity = activity;
        this.method = method;
    }

    public final MapMarker getMethod() {
        return method;
    }

    @Override
    public final void bindImage(ImageView image) {
        // Type 5 methods get a fixed drawable with right padding taken from the list item
        // dimension. For other types the image is left as it is.
        if (method.type == 5) {
            image.setPadding(0, 0,
            		paymentActivity.getResources().getDimensionPixelOffset(R.dimen.list_item_padding_1_horz), 
            		0);
            image.setImageResource(R.drawable.paypal);
        }
    }

    @Override
    public final String getTitle() {
        // Type 5 rows take their title from the marker's comment, and all other types use its
        // name.
        return (method.type != 5) ? method.name : method.comment;
    }

    private MapMarker method;
    final ShopPaymentActivity paymentActivity;
}
