/*
 * Bundles an array of product entries, a shop item and a name with the activity that built them.
 * The getters return the array reference as stored, so any change to its contents is seen by every
 * caller.
 */
package se.pridatra.android.client.activity;

import se.pridatra.model.Entry;
import se.pridatra.model.MapItem;

final class ShopProductData {

    public ShopProductData(ShopProductActivity activity, Entry products1[], MapItem shop1, String name1) {
        products = null;
        shop = null;
        name = null;
        shopActivity = activity;
        products = products1;
        shop = shop1;
        name = name1;
    }

    public final Entry[] getProducts() {
        return products;
    }

    public final MapItem getShop() {
        return shop;
    }

    public final String getName() {
        return name;
    }

    private Entry products[];
    private MapItem shop;
    private String name;
    final ShopProductActivity shopActivity;
}
