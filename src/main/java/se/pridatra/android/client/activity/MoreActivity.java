/*
 * Shows a menu of fixed entries, chosen by user settings, followed by services read from a local
 * store, and acts on taps. Each onResume builds a new adapter and opens the store asynchronously;
 * when the store reports success through onError with a null argument, the loaded services are
 * appended. Tapping a loaded service may first ask for confirmation, then runService sends a
 * server request, opens the dialer or opens a link. Server replies come back to onResultReceived,
 * which passes six strings to a runnable on the UI thread. While the hybrid map is not ready, a
 * progress dialog stays open until the handler receives message 6.
 */
package se.pridatra.android.client.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.List;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.platform.AndroidNetwork;
import se.pridatra.android.client.services.DatabaseErrorListener;
import se.pridatra.android.client.services.ServicesDataSource;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.android.hybrid.HybridMap;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.palette.api.AppServices;
import se.pridatra.model.Place;
import se.pridatra.model.ServiceInfo;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.util.Utils;

/**
 * Screen listing fixed menu entries plus services loaded from the local store; server replies
 * arrive through onResultReceived and store loading through onError.
 */
public class MoreActivity extends BaseActivity implements ResponseListener, DatabaseErrorListener {
	/**
	 * Created only in onCreate when ensureStarted succeeds. It is closed in every onPause and
	 * reopened asynchronously in every onResume.
	 */
	ServicesDataSource serviceLoader = null;
	/**
	 * Replaced by a new adapter on each resume. The click listener reads items from whichever
	 * adapter is current, by position.
	 */
	CompositeAdapter<RowItem> adapter;
    /**
     * Stays null until the store finishes loading, and refreshServiceList does nothing while it is
     * null.
     */
    List<ServiceInfo> services = null;
    /**
     * Dismissed before a new one is assigned in onResume, so two loading dialogs are never left
     * open at once.
     */
    ProgressDialog loadingDialog = null;

    // runs a service by its type: 1 and 11 go to the server, 2 dials a number, 3 opens a link
    static void runService(MoreActivity activity, ServiceInfo service) {
        switch (service.kind) {
        case 1:
        case 11:
            {
                // Builds the request from the service and the current event, with this activity as
                // the listener, so the reply comes back through onResultReceived.
                ServerRequest request = ServerRequest.createServiceRequest(service, Core.getInstance().events.getLastPosition(), activity);
                // The reply runnable calls dismissProgress before it acts on the reply.
                activity.runRequest(null, activity.getString(R.string.GENERAL_PLEASE_WAIT), request);
                break;
            }
        case 2:
            // start phone call
            try {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // service.data is appended to the tel: scheme unchanged. ACTION_DIAL only opens
                // the dialer with the number filled in and does not place the call.
                callIntent.setData(Uri.parse("tel:" + service.data));
                activity.startActivity(callIntent);
            } catch (Exception e) {
                activity.showError("Failed to make phone call");
                Log.e("MoreActivity", "Failed to invoke call", e);
            }
            break;
        case 3:
            // Unlike case 2, service.data is parsed here as a complete URI, with no scheme added.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(service.data)));
            break;
        // Any other kind does nothing.
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ensureStarted fails, serviceLoader stays null, which is why onPause and onResume
        // check it before use.
        if (ensureStarted()) {
            setContentView(R.layout.activity_more);
            serviceLoader = new ServicesDataSource(this);
            setTitle(getString(R.string.BUTTON_SERVICES_MORE));
        }
    }
    @Override
       protected void onPause() {
        super.onPause();
        if(serviceLoader != null) {
          serviceLoader.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns before the adapter and list are set up, so nothing below runs while the activity
        // is finishing or not started.
        if (finishing || !ensureStarted()) {
            // on the way to finish
            return;
        }

        // A new adapter is needed on each resume because refreshServiceList appends to the current
        // adapter. Reusing the old one would add the services again after every resume.
        adapter = new CompositeAdapter<RowItem>(this, R.layout.composite_list_item_level_1_with_icon);
        // Fixed entries are added in this order: hybrid settings, help, public transport, my
        // trips. The last argument is the string id that the click listener switches on.
        if(UserSettings.getInstance().hasHbrd)
          adapter.addItem(new ServiceItem(this, "settings_hybrid_sic", getString(R.string.HYBRID_SETTINGS_TITLE), R.string.HYBRID_SETTINGS_TITLE));
        adapter.addItem(new ServiceItem(this, "help_sic", getString(R.string.BUTTON_HELP), R.string.BUTTON_HELP));

         if(UserSettings.getInstance().hasPublicTransport)
           adapter.addItem(new ServiceItem(this, "public_transport_sic", getString(R.string.BUTTON_PUBLIC_TRANSPORT), R.string.BUTTON_PUBLIC_TRANSPORT));

		adapter.addItem(new ServiceItem(this, "trip_report_sic", getString(R.string.MY_TRIPS), R.string.MY_TRIPS));

        ListView listView = (ListView)findViewById(R.id.moreMenuListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new MoreItemClickListener(this));

        adapter.notifyDataSetChanged();
		// Passes this activity as the listener, so completion arrives in onError.
		if(serviceLoader != null) {
		  serviceLoader.openAsync(this);
		}
        // The dialog appears only when hybrid is enabled, the service is usable and no map is
        // loaded yet.
        if (HybridSettings.isEnabled() && Utils.canUseService() && !HybridMap.getInstance().hasMap()) {
            AppServices.logger.log("hybrid not initialized yet, showing dialog");
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = showProgressDialog(this, getText(R.string.GENERAL_LOADING), null);
            // Gives the hybrid map this handler, so it can send message 6 to close the dialog.
            HybridMap.getInstance().setHandler(handler);
        }
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// Logged on every start, including each return to this screen, not only on first creation.
    	FlurryAgent.logEvent("Clicked more");
    }

    @Override
    public final void onResultReceived(ServerRequest request, int jobId, Object _result) {
    	// The result must be a String array of at least six elements, or the indexing below
    	// throws. Any element may be null, which skips the matching action in the runnable.
    	final String[] result = (String[])_result;
        final String reply = result[0];
		final String title = result[1];
		final String phone = result[2];
		final String hybridPage = result[3];
		final String hybridArg = result[4];
		final String link = result[5];

        // onResultReceived can run off the UI thread, so dialogs and activity starts are posted to it.
        runOnUiThread(new ServiceReplyRunnable(this, title, reply, phone, hybridPage, hybridArg, link));

    }

    /**
     * Services are appended after the fixed entries. For example, with four fixed entries and two
     * services, the services sit at positions 4 and 5. Synchronized on the activity so that two
     * calls cannot interleave their additions.
     */
    private synchronized void refreshServiceList() {
      if(services != null && adapter != null) {
        for(ServiceInfo service: services) {
          adapter.addItem(new ServiceItem(MoreActivity.this,service));
        }
        adapter.notifyDataSetChanged();
      }
    }

    @Override
    public final void onError(Throwable ex) {
      // A null throwable means loading succeeded, so the full list is read from the loader.
      if(ex == null) {
        services = serviceLoader.getAllServices();
        refreshServiceList();
      } else {
        Log.e("MoreActivity","Failed to load services",ex);
      }
    }

    /**
     * Handler's no-argument constructor binds to the Looper of the thread that creates the
     * activity, which is the main thread, so handleMessage runs there.
     */
    Handler handler = new LoadingDialogHandler(this);

    private static final class LoadingDialogHandler extends Handler
    {
		final MoreActivity activity;
		LoadingDialogHandler(MoreActivity activity)
		{
			super();
			this.activity = activity;
		}
		@Override
		public final void handleMessage(Message msg)
		{
			// message 6 from the hybrid map closes the loading dialog
			if (msg.what == 6)
			{
				if (activity.loadingDialog != null)
					activity.loadingDialog.dismiss();
			}
		}
    }

    private static final class MoreItemClickListener implements AdapterView.OnItemClickListener
    {
		final MoreActivity activity;
		MoreItemClickListener(MoreActivity activity) {
          this.activity = activity;
        }
		public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
          // Item positions match the order in which entries were added to the current adapter.
          Object item = activity.adapter.getItem(position);
          Intent intent = null;
          if (item instanceof ServiceItem) {
            final ServiceInfo service = ((ServiceItem)item).service;
            ServiceItem serviceItem = (ServiceItem)item;
            // loaded services switch on their type, fixed entries on their string id
            switch(serviceItem.service != null ? serviceItem.service.kind : serviceItem.index)
            {
            // These cases rely on string resource ids never equalling the service kinds 1, 2, 3
            // and 11 that share this switch.
            case R.string.BUTTON_HELP:
              intent = ResultReceiverIntents.createIntent(activity, FaqActivity.class);
              break;
            case R.string.INVITE_A_FRIEND:
              intent = ResultReceiverIntents.createIntent(activity, InviteActivity.class);
              break;
            case R.string.BUTTON_SIMULATE:
              intent = ResultReceiverIntents.createIntent(activity, LocationRecordingSelectActivity.class);
              break;
            case R.string.BUTTON_SIMULATE_STOP:
              // Acts directly and leaves intent null, so no activity is started.
              activity.stopSimulation();
              break;
            case R.string.BUTTON_CALL:
              // Selecting this entry does nothing.
              break;
            case R.string.BUTTON_PUBLIC_TRANSPORT:
              intent = ResultReceiverIntents.createIntent(activity, PublicTransportFindActivity.class);
              // ObjectStash.store returns a key that goes into the extra. The origin is stored as
              // null, and the destination is a Place carrying only a name that prompts the user to
              // choose.
              intent.putExtra("fromDestinationId", ObjectStash.store(null));
              Place t = new Place();
              t.setName(activity.getString(R.string.PUBLIC_TRANSPORT_PLEASE_SELECT_A_DESTINATION));
              intent.putExtra("toDestinationId", ObjectStash.store(t));
              break;
            case R.string.MY_TRIPS:
              intent = ResultReceiverIntents.createIntent(activity, MyTripsActivity.class);
              break;
            case R.string.HYBRID_SETTINGS_TITLE:
              intent = ResultReceiverIntents.createIntent(activity, MyMapsActivity.class);
              break;
            case 1:
            case 2:
            case 3:
            case 11:
              // ask first when the service carries a message
              if (service.description != null) {
                DialogInterface.OnClickListener okClicked = new RunServiceClickListener(this,service);
                DialogInterface.OnClickListener cancelClicked = new CancelServiceClickListener(this);
                activity.showChoiceDialog(service.name, service.description, service.no, cancelClicked, service.yes, okClicked).show();
                // Stops here so the service is not also run directly below.
                break;
              }
              MoreActivity.runService(activity, service);
              break;
            default:
              break;
            }
          } else {
              // Items of any other type are logged and leave intent null.
              Log.e("MoreActivity", "Strange item " + item);
          }
          if(intent != null) {
              // Every entry is started with request code 0.
              activity.startActivityForResult(intent, 0);
          }
       }
    }

    private static final class RunServiceClickListener implements DialogInterface.OnClickListener
    {
		/**
		 * Keeps the outer listener to reach the activity when the user confirms.
		 */
		final MoreItemClickListener outer;
		final ServiceInfo service;
		RunServiceClickListener(MoreItemClickListener outer, ServiceInfo service)
		{
			this.outer = outer;
			this.service = service;
		}

		public final void onClick(DialogInterface dialog, int which)
		{
			MoreActivity.runService(outer.activity, service);
		}
    }

    private static final class CancelServiceClickListener implements DialogInterface.OnClickListener
    {
		final MoreItemClickListener outer;

		CancelServiceClickListener(MoreItemClickListener outer) {
          this.outer = outer;
        }

		public final void onClick(DialogInterface dialog, int which) {
           // Cancelling only closes the dialog and runs nothing.
           dialog.dismiss();
        }
    }

    private static final class ServiceReplyRunnable implements Runnable
    {
		final MoreActivity activity;
		final String title;
		final String text;
		final String phone;
		final String hybridPage;
		final String hybridArg;
		final String link;

		ServiceReplyRunnable(MoreActivity activity,
					   String title, String text,
					   String phone, String hybridPage,
					   String hybridArg, String link)
		{
			this.activity = activity;
			this.title = title;
			this.text = text;
			this.phone = phone;
			this.hybridPage = hybridPage;
			this.hybridArg = hybridArg;
			this.link = link;
		}

        public final void run()
        {
        	MoreActivity host = activity;
        	// Each non-null field triggers its own action, in this order: message, dialer, hybrid
        	// page, link. One reply can therefore fire several of them.
        	host.dismissProgress();
			if(title != null)
				host.showMessage(text,title);

            if(phone != null) {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phone));
                    host.startActivity(intent);
                } catch (Exception e) {
                    host.showError("Failed to make phone call");
                    Log.e("MoreActivity", "Failed to invoke call", e);
                }
            }

            if(hybridPage != null)
                ((AndroidNetwork)AppServices.config).matches(hybridPage, hybridArg);
            if(link != null) {
                // The link must be a complete URI, because it is parsed with no scheme added.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            	host.startActivity(intent);
            }
        }
    }
}
