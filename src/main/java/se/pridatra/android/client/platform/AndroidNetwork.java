package se.pridatra.android.client.platform;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.gps.ServiceHolder;
import se.pridatra.android.client.services.ServicesDataSource;
import se.pridatra.gps.UserSettings;
import se.pridatra.palette.api.Config;
import se.pridatra.model.ServiceInfo;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ServerRequest;

/**
 * Adapts Android telephony, connectivity, SMS and request loading to the Config interface; most
 * getters read values cached in system properties.
 */
public final class AndroidNetwork implements Config {

	private boolean	roaming			= false;
	private boolean	smsReceiversRegistered	= false;
	Context						context;
	Hashtable<ServerRequest, RequestLoader>	sessions		= new Hashtable<ServerRequest, RequestLoader>();

	public AndroidNetwork(Context context) {
		this.context = context;

	}

	@Override
	public final String getAuthor() {
		// The country code is cached in the "android.MCC" system property, so the SIM is queried
		// at most once per process unless the property is cleared.
		String countryCode = System.getProperty("android.MCC");
		if (null == countryCode && null != context.getSystemService(Context.TELEPHONY_SERVICE)) {
			TelephonyManager telManager = (TelephonyManager) context.getSystemService(
					Context.TELEPHONY_SERVICE);
			String simTelCode = telManager.getSimOperator();
			if (null != simTelCode && simTelCode.length() > 0) {
				// The first three characters of the SIM operator code are taken as the country
				// code and the rest as the network code, e.g. "24001" gives "240" and "01".
				countryCode = simTelCode.substring(0, 3);
				String networkIdNr = simTelCode.substring(3, simTelCode.length());
				System.setProperty("android.MCC", countryCode);
				System.setProperty("android.MNC", networkIdNr);
			}
		}
		return countryCode;
	}

	@Override
	public final int getCount() {
		// Returns 1 when the Wi-Fi network is connected and 2 otherwise; the mobile network is
		// never checked here.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info.isConnected())
			return 1;
		return 2;
	}

	@Override
	public final String getLocale() {
		return System.getProperty("android-msisdn");// MSISDN
	}

	@Override
	public final String getPath() {
		return System.getProperty("android.MNC");
	}

	@Override
	public final String getSubtitle() {
		return System.getProperty("IMEI");
	}

	@Override
	public final String getTitle() {
		// Get network info
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tm.getNetworkOperator();
		String mnc = null;
		String mcc = null;
		String lac = null;
		String cellId = null;
		// An operator string shorter than three characters leaves mcc and mnc null, and they are
		// then appended as the text "null".
		if (null != networkOperator && networkOperator.length() >= 3) {
			mcc = networkOperator.substring(0, 3);
			mnc = networkOperator.substring(3);
		}
		// Only a GSM cell location is used; on other radio types lac and cid stay null.
		Object location = tm.getCellLocation();
		GsmCellLocation cellLocation = (location instanceof GsmCellLocation) ? (GsmCellLocation) location : null;

		if (null != cellLocation) {
			lac = Integer.toString(cellLocation.getLac());
			cellId = Integer.toString(cellLocation.getCid());
		}
		StringBuffer res = new StringBuffer();
		// Produces "1,mcc,mnc,lac,cid,60", e.g. "1,240,01,1234,5678,60"; a missing cell location
		// appends "null" for lac and cid.
		res.append("1,").append(mcc).append(",").append(mnc).append(",").append(lac).append(",").append(
				cellId).append(",").append("60");
		return res.toString();
	}

	@Override
	public final String getVersion() {
		return System.getProperty("microedition.platform");
	}

	@Override
	public final boolean isEnabled() {
		// Use the already stored network info
		if ((null != BaseActivity.network) && (BaseActivity.network.getType() == ConnectivityManager.TYPE_MOBILE)) {
			TelephonyManager telManager = (TelephonyManager) context.getSystemService(
					Context.TELEPHONY_SERVICE);
			// update roaming status
			if (!roaming && telManager.isNetworkRoaming()) {
				String homeCountryCode = getAuthor();
				String currentCountryCode = null;
				if (null != context.getSystemService(Context.TELEPHONY_SERVICE)) {
					TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
							Context.TELEPHONY_SERVICE);
					String networkOperator = telephonyManager.getNetworkOperator();

					if (null != networkOperator && networkOperator.length() > 0) {
						currentCountryCode = networkOperator.substring(0, 3);
					}
				}

				roaming = (null != currentCountryCode) ? !currentCountryCode
						.equalsIgnoreCase(homeCountryCode) : false;
			} else {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
						Context.TELEPHONY_SERVICE);
				// Once roaming is true this branch runs and takes the platform flag directly.
				roaming = telephonyManager.isNetworkRoaming();
			}
		}
		return roaming;
	}

	@Override
	public final boolean matches(String message, String recipient) {

		boolean sent = false;

		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED), 0);

		// ---when the SMS has been sent---
		BroadcastReceiver sent_sms = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				Intent failed = null;
				// Any send error broadcasts "FAILED_SEND_SMS" so other components can react; other
				// result codes are logged nowhere.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Log.i("AndroidNetwork.send", "SMS Sent");
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Log.e("AndroidNetwork.send", "Generic failure");
					failed = new Intent("FAILED_SEND_SMS");
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Log.e("AndroidNetwork.send", "Radio off");
					failed = new Intent("FAILED_SEND_SMS");
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Log.e("AndroidNetwork.send", "Null PDU");
					failed = new Intent("FAILED_SEND_SMS");
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Log.e("AndroidNetwork.send", "No service");
					failed = new Intent("FAILED_SEND_SMS");
					break;
				}
				if (failed != null) {
					context.sendBroadcast(failed);
				}

			}
		};
		// The pair of receivers is registered on the first call only and never unregistered here,
		// so later sends reuse the same listeners.
		if (!smsReceiversRegistered)
			context.registerReceiver(sent_sms, new IntentFilter(SENT));

		// ---when the SMS has been delivered---
		BroadcastReceiver sms_r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Log.i("AndroidNetwork.send", "SMS Delivered");
					break;
				case Activity.RESULT_CANCELED:
					Log.e("AndroidNetwork.send", "SMS not delivered");
					break;
				}
			}
		};
		if (!smsReceiversRegistered) {
			context.registerReceiver(sms_r, new IntentFilter(DELIVERED));
			smsReceiversRegistered = true;
		}

		if (null != message) {
			SmsManager sm = SmsManager.getDefault();
			// Long messages are split into parts; every part shares the same sent and delivered
			// intents, so the receivers fire once per part.
			ArrayList<String> parts = sm.divideMessage(message);
			ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> deliveryPIs = new ArrayList<PendingIntent>();
			for (int i = 0; i < parts.size(); i++) {
				sentPIs.add(sentPI);
				deliveryPIs.add(deliveredPI);
			}

			sm.sendMultipartTextMessage(recipient, null, parts, sentPIs, deliveryPIs);

			sent = true;
		}
		return sent;
	}

	public final void removeSession(ServerRequest session) {
		sessions.remove(session);
	}

	@Override
	public final void setFilter(ServerRequest session) {
		// Closing runs on a new thread, so the caller does not wait for the loader to close.
		Thread t = new Thread() {
			public void run() {
				RequestLoader loader = sessions.get(session);
				if (loader != null) {
					loader.close();
				}
			}
		};
		t.start();
	}

	@Override
	public final void setSorter(ServerRequest session) {
		// The loader is registered before load() so setFilter can find and close it while loading
		// runs.
		RequestLoader loader = new RequestLoader(session);
		sessions.put(session, loader);
		loader.load();
	}

	@Override
	public final void setItems(Vector items) {

		ServicesDataSource datasource = new ServicesDataSource(context);
		datasource.open();
		datasource.clearServices();
		// hasPublicTransport is reset first and is set again only if a "publTrns" entry is present in this
		// list.
		UserSettings.getInstance().hasPublicTransport = false;
		// update Settings hasPublicTransport
		for (final Object element : items) {
			final ServiceInfo si = (ServiceInfo) element;
			if (null != si && si.serviceId != null) {
				if (si.serviceId.equals("inviteRecommend")) {
					if (!ServiceHolder.isBound()) {
						// The service is replaced only while ServiceHolder is not bound.
						ServiceHolder.service = si;
					}
				} else if (si.serviceId.equals("publTrns")) {
					UserSettings.getInstance().hasPublicTransport = true;
				} else if (si.kind != 4) {
					datasource.insertService(si);
				}
			}
		}
		datasource.close();
	}

	@Override
	public final CountingDataInputStream transform(CountingDataInputStream in) throws IOException {
		CountingDataInputStream res = null;

		// Wraps the input in GZIP decompression; the constructor reads the GZIP header at once and
		// throws IOException if it is not valid.
		GZIPInputStream gin = new GZIPInputStream(in);
		res = new CountingDataInputStream(gin, false);

		return res;
	}

}
