/*
 * Builds the search menu. Places is always listed, Person only when Catalog.hasInputs is set and
 * Company only when Catalog.hasHandlers is set. Each row's id is its string resource id, and a tap
 * switches on that id to start FindPlacesActivity, or FindGeneralActivity with a search type and
 * activity context number. A true "showOLS" extra opens the search at once, and leaving by Back
 * records an analytics event.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.model.Catalog;

public final class FindActivity extends LocalSearchBaseActivity {

    CompositeAdapter<RowItem> adapter;

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureStarted()) {
            return;
        }

        setContentView(R.layout.activity_find);
        setTitle(getString(R.string.BUTTON_FIND));

        ListView listView = (ListView) findViewById(android.R.id.list);
        adapter = new CompositeAdapter<RowItem>(this, R.layout.composite_list_item_level_1_no_icon);
        // The fourth argument, the string resource id, becomes the row id that the click handler
        // switches on.
        adapter.addItem(new FindListItem(this, "find_p_o_i_sic",
                                                                     getString(R.string.BUTTON_PLACES),
                                                                     R.string.BUTTON_PLACES));

        if (Catalog.hasInputs) {
            adapter.addItem(new FindListItem(this, "find_person_sic",
                                                                         getString(R.string.BUTTON_PERSON),
                                                                         R.string.BUTTON_PERSON));
        }
        if (Catalog.hasHandlers) {
            adapter.addItem(new FindListItem(this, "find_company_sic",
                                                                         getString(R.string.BUTTON_COMPANY),
                                                                         R.string.BUTTON_COMPANY));
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public final void onItemClick(AdapterView<?> adapterView,
                                          View selectedView, int position, long id) {
                Intent intent = null;

                FindListItem item = (FindListItem) adapter.getItem(position);
                // Each FindGeneralActivity case pairs a search type with a context number, for
                // example person 6 with 2 and company 4 with 3.
                switch ((int) item.getId()) {
                    case R.string.BUTTON_PLACES:
                        intent = ResultReceiverIntents.createIntent(FindActivity.this, FindPlacesActivity.class);
                        break;
                    case R.string.BUTTON_INTERSECTION:
                        intent = ResultReceiverIntents.createIntent(FindActivity.this, FindGeneralActivity.class);
                        BaseActivity.putSearchType(intent, 7);
                        ResultReceiverIntents.putActivityContext(intent, 4);
                        break;
                    case R.string.BUTTON_COMPANY:
                        intent = ResultReceiverIntents.createIntent(FindActivity.this, FindGeneralActivity.class);
                        BaseActivity.putSearchType(intent, 4);
                        ResultReceiverIntents.putActivityContext(intent, 3);
                        break;
                    case R.string.BUTTON_PERSON:
                        intent = ResultReceiverIntents.createIntent(FindActivity.this, FindGeneralActivity.class);
                        BaseActivity.putSearchType(intent, 6);
                        ResultReceiverIntents.putActivityContext(intent, 2);
                        break;
                    case R.string.BUTTON_ADDRESS:
                        intent = ResultReceiverIntents.createIntent(FindActivity.this, FindGeneralActivity.class);
                        BaseActivity.putSearchType(intent, 5);
                        ResultReceiverIntents.putActivityContext(intent, 1);
                        break;
                    case R.string.BUTTON_POSITION:
                        intent = ResultReceiverIntents.createIntent(FindActivity.this, FindGeneralActivity.class);
                        BaseActivity.putSearchType(intent, 9);
                        ResultReceiverIntents.putActivityContext(intent, 5);
                        break;
                }

                // The intent stays null when the row id matches no case, and then nothing is
                // started.
                if (intent != null) {
                    startActivityForResult(intent, 0);
                }
            }
        });

        // onSearchRequested is the standard Android entry to the activity's search.
        if (getIntent() != null && getIntent().getBooleanExtra("showOLS", false)) {
            onSearchRequested();
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        if (finishing || ensureStarted()) {
            return;
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        // The event is logged after the default back handling has run.
        FlurryAgent.logEvent("Back from search page");
    }
}
