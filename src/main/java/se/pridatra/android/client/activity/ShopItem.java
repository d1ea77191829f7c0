/*
 * A shop row built from a MapItem. Its description is the title, its URL the subtitle, and its
 * icon, cast to RecyclableBitmap, supplies the bitmap.
 */
package se.pridatra.android.client.activity;

import android.widget.ImageView;

import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.model.MapItem;

final class ShopItem extends RowItem {

    public ShopItem(ShopActivity activity, MapItem product) {
        this.shopActivity = activity;
        this.product = product;
    }

    public final MapItem getProduct() {
        return product;
    }

    @Override
    public final void bindImage(ImageView image) {
        // The cast throws ClassCastException if the item's icon is not a RecyclableBitmap.
        image.setImageBitmap(((RecyclableBitmap) product.getIcon()).getBitmap());
    }

    @Override
    public final String getTitle() {
        return product.getDescription();
    }

    @Override
    public final String getSubtitle() {
        return product.getUrl();
    }
    
    @Override
    public final String getDetail() {
    	// Asks the shop data for a display name for the selected region, passing null when no
    	// region is selected.
    	return shopActivity.shopData.getDisplayName(product, shopActivity.selectedRegion == null ? null : shopActivity.selectedRegion.toString());
    }

    private MapItem product;
    final ShopActivity shopActivity;
}
