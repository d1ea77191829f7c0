/*
 * A row for one shop product entry, always shown with the question_ic drawable.
 */
package se.pridatra.android.client.activity;

import android.widget.ImageView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.RowItem;
import se.pridatra.model.Entry;

final class ProductItem extends RowItem {

    public ProductItem(ShopProductActivity activity, Entry product) {
        this.productActivity = activity;
        this.product = product;
    }

    public final Entry getProduct() {
        return product;
    }

    @Override
    public final void bindImage(ImageView image) {
        image.setImageResource(R.drawable.question_ic);
    }

    @Override
    public final String getTitle() {
    	// Joins the title and code, for example title "Map" and code "X1" give "Map (X1)".
    	return product.title + " (" + product.code + ")";
    }
    
    private Entry product;
    final ShopProductActivity productActivity;
}
