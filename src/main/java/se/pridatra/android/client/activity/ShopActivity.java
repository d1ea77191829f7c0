/*
 * Shows the shop's product categories for one region at a time and opens the product screen for a
 * tapped category. onCreate wires the list, the region spinner and its adapter, then asks
 * PurchaseManager to start, either directly or once billing setup finishes. The shop data comes
 * back through onResult, which fills the spinner and chooses the first region. selectRegion loads
 * that region's groups, drops repeated names and appends them as rows. The chosen region survives
 * recreation through the saved state, and analytics events record how the shop was opened and each
 * region change.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.PurchaseCallback;
import se.pridatra.android.client.PurchaseManager;
import se.pridatra.android.client.billing.googleplay.state.BillingState;
import se.pridatra.android.client.billing.googleplay.util.BillingHelper;
import se.pridatra.android.client.billing.googleplay.util.BillingResult;
import se.pridatra.android.client.billing.googleplay.util.BillingSetupListener;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.model.Entry;
import se.pridatra.model.MapItem;
import se.pridatra.model.Venue;
import se.pridatra.util.Utils;

/**
 * Lists the shop's product categories, filtered by the selected region.
 */
public class ShopActivity extends BaseActivity implements PurchaseCallback
{
    /** Categories shown for the selected region */
    private List<MapItem> entries = null;

    /**
     * Holds the non-null category names that onResult adds, in category order.
     */
    ArrayAdapter spinnerAdapter;
    /**
     * Rows are ShopItem objects; selectRegion appends to it, and the spinner listener clears it
     * before each region change.
     */
    CompositeAdapter<RowItem> listAdapter;

    /** All of the shop data */
    Venue shopData;

    Spinner spinner;
    /**
     * Kept as text: restored from the saved state in onCreate, given a default in onResult,
     * replaced by spinner selections and written back in onSaveInstanceState.
     */
    CharSequence selectedRegion = null;

    /**
     * Set only when onCreate starts billing setup (not on QNX and billing supported); onStop
     * disposes it and sets it back to null.
     */
    private BillingHelper billingHelper = null;

    /**
     * Taken from the launching intent's notification extra; onStart reads it once and clears it,
     * so only the first start after a push launch is logged as such.
     */
    private boolean openedFromPush = false;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout and listeners are set up only when ensureStarted() holds, so every later
        // callback must tolerate null views and adapters.
        if (ensureStarted()) {
            setContentView(R.layout.activity_shop);
            setTitle(getString(R.string.MOBILE_SHOP_MY_SHOP));

            final ListView list = (ListView)findViewById(android.R.id.list);

            // Inflated against the list so its layout params apply, but not attached;
            // addHeaderView attaches it, and it takes list position 0, ahead of the adapter rows.
            final View header = getLayoutInflater().inflate(R.layout.shop_list_header, list, false);

            listAdapter = new CompositeAdapter<RowItem>(this, R.layout.composite_list_item_shop_activity);

            // Determine if activity is opened from push notification
            final Intent activityIntent = getIntent();
            // Without a launching intent the shop counts as a normal open.
            if (activityIntent != null) {
                openedFromPush = activityIntent.getBooleanExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", false);
            } else {
                openedFromPush = false;
            }

            list.addHeaderView(header);
            list.setAdapter(listAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // When an item is clicked, we fire an intent for the product category activity

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    final Intent event = ResultReceiverIntents.createIntent(ShopActivity.this, ShopProductActivity.class);

                    // Get selected shop item
                    final Object item = parent.getItemAtPosition(position);
                    // The header added with addHeaderView carries no data, so a tap on it gives
                    // null here and is ignored.
                    if (item != null)
                    {
                        // Every adapter row is a ShopItem wrapping one category MapItem.
                        final MapItem product = ((ShopItem)item).getProduct();

                        String region = selectedRegion == null ? null : selectedRegion.toString();
                        // Entries of the tapped category for the current region; when no region
                        // has been chosen yet, null is passed.
                        final Vector entriesInCategory = shopData.getEntriesIn(product, region);

                        // Copied into a typed array so the product screen gets an Entry[]; an
                        // empty category gives a zero-length array.
                        final Entry[] proposals = new Entry[entriesInCategory.size()];
                        for (int i=0; i< proposals.length; i++)
                        {
                            proposals[i] = (Entry)entriesInCategory.get(i);
                        }

                        // The objects stay in ObjectStash, and only the handles it returns travel
                        // as intent extras.
                        event.putExtra("ProductCategoryKey", ObjectStash.store(product));
                        event.putExtra("SubscriptionProposalsKey", ObjectStash.store(proposals));

                        // A subtitle is added only when a region is known.
                        if (region != null)
                        {
                            event.putExtra("subtitle", ObjectStash.store(region));
                        }

                        startActivityForResult(event, 0);
                    }
                }
            });

            if (savedInstanceState != null) {
                // Restored before the shop data arrives so onResult can select the same region
                // again.
                selectedRegion = savedInstanceState.getString(BUNDLE_KEY_REGION_SPINNER_SELECTED);
            }

            // Starts empty; onResult adds the category names once the shop data is in.
            ArrayList<Object> spinnerEntries = new ArrayList();
            spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerEntries);
            spinnerAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);

            spinner = (Spinner)findViewById(R.id.shopListSpinner);
            spinner.setAdapter(spinnerAdapter);
            spinner.setPrompt(Utils.getString(125));

            // With billing, the purchase flow starts only after setup reports back, whatever its
            // result; otherwise it starts at once. In both cases this activity is the callback
            // that receives onResult.
            if (!Application.isQnx && BillingState.isSupported()) {
                billingHelper = new BillingHelper(this);
                billingHelper.startSetup(new BillingSetupListener() {
                    @Override
                    public void onSetupFinished(final BillingResult result) {
                        PurchaseManager.getInstance().startPurchase(ShopActivity.this, ShopActivity.this);
                    }
                });
            } else {
                PurchaseManager.getInstance().startPurchase(ShopActivity.this, ShopActivity.this);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Ends the timed event that measures how long the shop took to open.
        FlurryAgent.endTimedEvent("Time to open shop");

        if (openedFromPush) {
            FlurryAgent.logEvent("Opened shop from push notification");
            openedFromPush = false;
        } else {
            FlurryAgent.logEvent("Shop opened");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!finishing && !ensureStarted()) {
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The helper exists only if billing setup was started in onCreate; it is released here and
        // not reused.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        dismissProgress();
        super.onDestroy();
    }




    private static final String BUNDLE_KEY_REGION_SPINNER_STATE = "RegionSpinnerClicked";
    private static final String BUNDLE_KEY_REGION_SPINNER_SELECTED = "SelectedRegion";

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Nothing is saved before the shop data has arrived, so a recreation at that point starts
        // with no stored region.
        if (shopData != null) {
            outState.putString(BUNDLE_KEY_REGION_SPINNER_SELECTED, selectedRegion == null ? null : selectedRegion.toString());
            outState.putBoolean(BUNDLE_KEY_REGION_SPINNER_STATE, spinner != null && spinner.isInTouchMode());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Appends the rows for one region and records it as selected. Earlier rows are not removed, so
     * callers that switch regions clear the adapter first.
     */
    private void selectRegion(final CharSequence region)
    {
        // Determine entries
        final List<MapItem> items = new LinkedList();

        // Groups are loaded, then filtered by name, and the filtered list is what stays in
        // entries.
        entries = loadItems(region);
        entries = removeDuplicates(entries);

        for (MapItem item : entries)
        {
            items.add(item);
        }

        for (MapItem item : items)
        {
            listAdapter.addItem(new ShopItem(this, item));
        }
        selectedRegion = region;

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the first item for each name and keeps the input order, comparing each item with every
     * kept one; for names A, B, A, C the result is A, B, C.
     */
    private static List<MapItem> removeDuplicates(final List<MapItem> entries)
    {
        final List<MapItem> filteredList = new LinkedList<MapItem>();

        for (MapItem e: entries) {
            boolean isUnique = true;
            for (MapItem uniqueEntry: filteredList) {
                if (e.getName().equals(uniqueEntry.getName())) {
                    isUnique = false;
                }
            }
            if (isUnique) {
                filteredList.add(e);
            }
        }
        return filteredList;
    }

    private List<MapItem> loadItems(final CharSequence region)
    {
        final List<MapItem> result = new LinkedList<MapItem>();
        // The region is cast to String, so it must be a String or null at runtime.
        final Vector groups = shopData.getGroupsFor((String) region);
        for (int i = 0; i < groups.size(); i++)
        {
            result.add((MapItem)groups.get(i));
        }

        return result;
    }

    @Override
    public final void onResult(final Venue value) {
        // Stored before posting to the UI thread, because the runnable and later list clicks read
        // shopData.
        shopData = value;
        // View updates run through runOnUiThread, so they happen on the UI thread whichever thread
        // delivers the result.
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Maps spinner position to category name for the selection listener.
                final HashMap<Integer,CharSequence> object = new HashMap();
                final Vector fields = shopData.getCategories();
                CharSequence selectedStringEntry = null;
                for (int i = 0; i < fields.size(); i++)
                {
                    final CharSequence fieldEntry = (CharSequence)fields.get(i);
                    if (fieldEntry != null)
                    {
                        selectedStringEntry = fieldEntry;
                        // Keys are the spinner positions; null slots in the categories vector are
                        // skipped and take no key.
                        object.put(new Integer(object.size()), fieldEntry);
                        spinnerAdapter.add(fieldEntry);
                    }
                }

                if (selectedRegion == null) {
                    // Without a restored region, the default comes from shopData.getFax().
                    selectedRegion = shopData.getFax();
                }

                // A region that is not among the categories selects the first entry: for
                // categories North and South with region West, position 0 (North) is chosen. An
                // empty category list skips both branches.
                if (fields.size() > 0 && !fields.contains(selectedRegion))
                {
                    spinner.setSelection(0);
                }
                else if (object.size() > 0)
                {
                    // The region is present, so getPosition finds its index in the spinner
                    // adapter.
                    spinner.setSelection(spinnerAdapter.getPosition(selectedRegion));
                }
                
                // With at most one region the spinner is hidden and the list is filled directly
                // from the last non-null category read, since no selection event will fire.
                if (object.size() > 1) {
                    spinner.setVisibility(View.VISIBLE);
                }
                else {
                    // With no categories at all, selectRegion receives null.
                    spinner.setVisibility(View.GONE);
                    selectRegion(selectedStringEntry);
                }

                listAdapter.notifyDataSetChanged();

                // Attached after the first selection is set. When there is more than one region,
                // the list is filled only through this listener, which replaces the rows on each
                // selection.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
                        listAdapter.clearItems();
                        // The row id is used as the map key; it matches the spinner position.
                        final Integer number = new Integer((int)id);
                        selectedRegion = (CharSequence)object.get(number);
                        FlurryAgent.logEvent("Changed region in shop");
                        selectRegion(selectedRegion);
                    }

                    public void onNothingSelected(final AdapterView parent) {}
                });
            }
        });

    }

}
