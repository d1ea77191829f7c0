/*
 * Handles taps in the navigation drawer list. Rows with children expand or collapse their child
 * list with a 250 ms animation and switch the arrow icon. Leaf rows are dispatched on their item
 * id. Ids 1, 2, 3 and 11 activate a service, possibly after a confirmation dialog, while string
 * resource ids build an intent for another screen. After any leaf tap the drawer closes if it is
 * open, and a built intent is started for result with CLEAR_TOP.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.PurchaseManager;
import se.pridatra.android.client.animation.ExpandAnimation;
import se.pridatra.android.client.drawer.DrawerItem;
import se.pridatra.android.client.drawer.ViewHolder;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.model.Place;
import se.pridatra.model.ServiceInfo;

public final class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    final BaseActivity activity;

    public DrawerItemClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items must be DrawerItem objects.
        DrawerItem drawerItem = (DrawerItem) parent.getAdapter().getItem(position);
        if (drawerItem.hasChildren()) {
            // The row view's tag must be the drawer ViewHolder that holds the child list and the
            // arrow.
            ViewHolder holder = (ViewHolder) view.getTag();
            ListView list = holder.childList;
            // expanded holds the state before this tap. A collapsed row gets the down arrow and
            // ExpandAnimation mode 0, and an expanded one gets the right arrow and mode 1.
            if (!drawerItem.expanded) {
                holder.arrowView.setImageResource(R.drawable.drawer_expand_arrow_down_dic);
                ExpandAnimation a = new ExpandAnimation(list, 0);
                a.setDuration(250);
                list.startAnimation(a);
            } else {
                holder.arrowView.setImageResource(R.drawable.drawer_expand_arrow_right_dic);
                ExpandAnimation a = new ExpandAnimation(list, 1);
                a.setDuration(250);
                list.startAnimation(a);
            }
            // The flag flips only after the animation starts, so the next tap takes the other
            // branch and the arrow matches.
            drawerItem.expanded = !drawerItem.expanded;
        } else {
            // Stays null for service rows, for unknown ids and for taps on the screen already
            // shown; then nothing is started.
            Intent intent = null;
            // The long row id is truncated to int. Small numbers mark services, and screen rows
            // use their string resource id, so one switch covers both.
            switch ((int) id) {
            case 1:
            case 2:
            case 3:
            case 11:
                // For these ids the item's value must be a ServiceInfo.
                final ServiceInfo service = (ServiceInfo) drawerItem.getValue();
                // A service with a question is confirmed by the user first; otherwise it is activated
                // at once.
                if (service.description != null) {
                    final ConfirmActionClickListener continuationRunnable = new ConfirmActionClickListener(this, service);
                    final DismissDialogClickListener dismissRunnable = new DismissDialogClickListener(this);
                    // The dialog uses the service name as title and the description as question,
                    // with the service's own yes and no labels.
                    activity.showChoiceDialog(service.name, service.description, service.yes, continuationRunnable, service.no, dismissRunnable).show();
                } else {
                    BaseActivity.activateService(activity, service);
                }
                break;

            case R.string.BUTTON_FIND_PLACES:
                intent = ResultReceiverIntents.createIntent(activity, FindPlacesActivity.class);
                break;

            case R.string.BUTTON_FAVOURITES:
                // Each screen case builds no intent when the current activity already is that
                // screen, so tapping it only closes the drawer.
                if (!(activity instanceof FavouritesActivity)) {
                    intent = ResultReceiverIntents.createIntent(activity, FavouritesActivity.class);
                }
                break;

            case R.string.BUTTON_MAP:
                if (!(activity instanceof ShowMapActivity)) {
                    intent = ResultReceiverIntents.createIntent(activity, ShowMapActivity.class);
                }
                break;

            case R.string.BUTTON_SETTINGS:
                if (!(activity instanceof SettingsActivity)) {
                    intent = ResultReceiverIntents.createIntent(activity, SettingsActivity.class);
                }
                break;

            case R.string.BUTTON_HELP:
                if (!(activity instanceof FaqActivity)) {
                    intent = ResultReceiverIntents.createIntent(activity, FaqActivity.class);
                }
                break;

            case R.string.BUTTON_PUBLIC_TRANSPORT:
                if (!(activity instanceof PublicTransportFindActivity)) {
                    intent = ResultReceiverIntents.createIntent(activity, PublicTransportFindActivity.class);

                    // Both endpoints go through ObjectStash, and the intent carries what store
                    // returns under the two extra names. The origin is null, and the destination
                    // is a new Place named with the "select a destination" prompt.
                    intent.putExtra("fromDestinationId", ObjectStash.store(null));

                    Place dest = new Place();
                    dest.setName(activity.getString(R.string.PUBLIC_TRANSPORT_PLEASE_SELECT_A_DESTINATION));
                    intent.putExtra("toDestinationId", ObjectStash.store(dest));
                }
                break;

            case R.string.MY_TRIPS:
                if (!(activity instanceof MyTripsActivity)) {
                    intent = ResultReceiverIntents.createIntent(activity, MyTripsActivity.class);
                }
                break;

            case R.string.HYBRID_SETTINGS_TITLE:
                if (!(activity instanceof MyMapsActivity)) {
                    intent = ResultReceiverIntents.createIntent(activity, MyMapsActivity.class);
                }
                break;

            case R.string.MOBILE_SHOP_MY_WISEPILOT:
                if (!(activity instanceof MyWisepilotActivity)) {
                    // Both shop screens open with PurchaseManager state reset first.
                    PurchaseManager.getInstance().reset();
                    intent = ResultReceiverIntents.createIntent(activity, MyWisepilotActivity.class);
                }
                break;

            case R.string.MOBILE_SHOP_MY_SHOP:
                if (!(activity instanceof ShopActivity)) {
                    PurchaseManager.getInstance().reset();
                    intent = ResultReceiverIntents.createIntent(activity, ShopActivity.class);
                    // The true argument starts this Flurry event as a timed event.
                    FlurryAgent.logEvent("Time to open shop", true);
                }
                break;
            case R.string.OPTIONS_MENU_NAME:
                if (!(activity instanceof ReportActivity)) {
                    intent = ResultReceiverIntents.createIntent(activity, ReportActivity.class);
                }
                break;
            }

            // The drawer closes for every leaf tap, including service rows and taps on the current
            // screen; the map screen closes it at once, the others animate it closed.
            if (activity.drawer != null && activity.drawer.isOpened()) {
                if (activity instanceof ShowMapActivity) {
                    activity.drawer.animateClose();
                } else {
                    activity.drawer.animateClose();
                }
            }

            if (intent != null) {
                // Reuse existing activity on the stack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Every screen is started with request code 0, so a result cannot be told apart by
                // request code.
                activity.startActivityForResult(intent, 0);
            }
        }
    }
}
