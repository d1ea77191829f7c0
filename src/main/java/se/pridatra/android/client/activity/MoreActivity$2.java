package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.model.Place;
import se.pridatra.model.ServiceInfo;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;

final class MoreActivity$2 implements AdapterView.OnItemClickListener
{
	final MoreActivity activity;
	MoreActivity$2(MoreActivity activity) {
      this.activity = activity;
    }
	/**
	 * Starts the screen for a fixed entry, or runs or confirms a loaded service.
	 */
	public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
      Object item = activity.adapter.getItem(position);
      Intent intent = null;
      if (item instanceof ServiceItem) {
        final ServiceInfo service = ((ServiceItem)item).service;
        ServiceItem serviceItem = (ServiceItem)item;
        // loaded services switch on their type, fixed entries on their string id
        switch(serviceItem.service != null ? serviceItem.service.kind : serviceItem.index)
        {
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
          activity.stopSimulation();
          break;
        case R.string.BUTTON_CALL:
          // Call has no action in this menu.
          break;
        case R.string.BUTTON_PUBLIC_TRANSPORT:
          intent = ResultReceiverIntents.createIntent(activity, PublicTransportFindActivity.class);
          // Departure is left empty; only the destination gets a placeholder place whose name asks
          // the user to choose.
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
            DialogInterface.OnClickListener okClicked = new MoreActivity$2$1(this,service);
            DialogInterface.OnClickListener cancelClicked = new MoreActivity$2$2(this);
            activity.showChoiceDialog(service.name, service.description, service.no, cancelClicked, service.yes, okClicked).show();
            break;
          }
          MoreActivity.runService(activity, service);
          break;
        default:
          break;
        }
      } else {
          Log.e("MoreActivity", "Strange item " + item);
      }
      if(intent != null) {
          // Request code 0 is used for every screen started from this menu.
          activity.startActivityForResult(intent, 0);
      }
   }
}
