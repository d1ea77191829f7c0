package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.Entry;
import se.pridatra.model.Venue;

/**
 * The account page: the user's profile, registering a licence key, and the products of the
 * account as the server lists them; a product opens the screen for its extension code.
 */
public class MyWisepilotActivity extends BaseActivity {

    /** Row codes: the profile, and registering a licence key. */
    static final short CODE_PROFILE = 1;
    static final short CODE_REGISTER = 2;

    private CompositeAdapter<RowItem> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureStarted()) {
            return;
        }
        setContentView(R.layout.activity_account);
        setTitle(R.string.MOBILE_SHOP_MY_WISEPILOT);
        final ListView list = (ListView) findViewById(R.id.account_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelected((MyWisepilotItem) adapter.getItem(position));
            }
        });
        showItems(null);
        final ServerRequest request = ServerRequest.createSubscriptionInfoRequest(-1, 0,
                UserSettings.getInstance().hasHbrd, true, false, false, this);
        runRequest(null, getString(R.string.GENERAL_LOADING), request);
    }

    @Override
    public void onResultReceived(ServerRequest request, int requestType, final Object data) {
        super.onResultReceived(request, requestType, data);
        if (requestType == 16) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showItems((Venue) data);
                }
            });
        }
    }

    /** The fixed rows, then the account's products when known. */
    final void showItems(Venue account) {
        adapter = new CompositeAdapter<RowItem>(this, R.layout.composite_list_item_level_1_with_icon);
        adapter.addItem(new MyWisepilotItem(this, CODE_PROFILE, getString(R.string.MOBILE_SHOP_MY_PROFILE)));
        adapter.addItem(new MyWisepilotItem(this, CODE_REGISTER, getString(R.string.BUTTON_REGISTER_LICENSE)));
        if (account != null && account.getEntries() != null) {
            final Vector entries = account.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                adapter.addItem(new MyWisepilotItem(this, (Entry) entries.elementAt(i)));
            }
        }
        ((ListView) findViewById(R.id.account_list)).setAdapter(adapter);
    }

    final void onItemSelected(MyWisepilotItem item) {
        Intent intent = null;
        if (item.getJourney() != null) {
            // a product takes the extension code that the user bought for it
            if (item.getJourney().getOptions().size() > 0) {
                intent = ResultReceiverIntents.createIntent(this, EnterCodeActivity.class);
                intent.putExtra(ObjectStash.dataPackage, ObjectStash.store(item.getJourney()));
            }
        } else if (item.getCode() == CODE_PROFILE) {
            intent = ResultReceiverIntents.createIntent(this, MyProfileActivity.class);
            intent.putExtra("makeRequest", true);
        } else if (item.getCode() == CODE_REGISTER) {
            intent = ResultReceiverIntents.createIntent(this, RegisterActivity.class);
        }
        if (intent != null) {
            startActivityForResult(intent, 0);
        }
    }
}
