/*
 * Fetches banner ads from the server and keeps the first page of each result. Requests pass
 * through a RetryThrottle. A network ad goes to the static AdCallback. Otherwise the banner bitmap
 * is posted to the handler as message 2406, and event 2407 is scheduled at the page's update time;
 * that event requests the next ad, which keeps a refresh loop going. Other events are handed to
 * the current BannerLoader. The static adCallback must be set before refresh or openDestination,
 * because both read the activity from it without a null check.
 */
package se.pridatra.android.client.ads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.core.request.ClientCallback;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.RetryThrottle;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.model.Page;
import se.pridatra.model.Place;
import se.pridatra.android.client.activity.DestinationInfoActivity;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.cpu.AdUnits;

public final class BannerController implements ResponseListener, ClientCallback {

	/**
	 * Flag for visibility (viewport)
	 */
	public boolean visible = true;
	/**
	 * Results handler
	 */
	private Handler handler;
	/**
	 * The current destination
	 */
	private Page destination = null;
	/**
	 * Shared by every controller and by BannerLoader. Only the result-handling branches test it
	 * for null.
	 */
	public static AdCallback adCallback;
	/**
	 * Gates requestAd. It is reset when a non-empty result arrives while not paused, and marked as
	 * sent when a result is empty or arrives while paused.
	 */
	private RetryThrottle adSlot = new RetryThrottle();
	private int adType = 0;
	private long lastRefreshTime = 0;
	/**
	 * Height in pixels of the last posted banner bitmap. pause sets it back to 0.
	 */
	private int bannerHeight = 0;
	/**
	 * Set by pause and cleared by refresh. While it is true, results are discarded and
	 * BannerLoader skips its 2402 display event.
	 */
	boolean paused = false;
	BannerLoader loader;

	/**
	 * loader stays null here until the first non-network result, so before then onEvent ignores
	 * any event other than 2407.
	 */
	public BannerController(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The loader gets no handler, so its 2402 event sends the ad report but posts no message.
	 */
	public BannerController(Page d) {
		this.destination = d;

		loader = new BannerLoader(this, this.destination, null);
	}

	/**
	 * Starts DestinationInfoActivity for the place from the callback's activity, with request code
	 * 0.
	 */
	public static void openDestination(Place d) {
		Intent intent = ResultReceiverIntents.createIntent(adCallback.getActivity(), DestinationInfoActivity.class);
		DestinationInfoActivity.putDestinationExtra(intent, d);
		adCallback.getActivity().startActivityForResult(intent, 0);
	}

	/**
	 * Retrieve a fresh banner from the server.
	 */
	public final void refresh() {
		this.paused = false;
		this.requestAd(this.adType, null);
	}

	/**
	 * Sends only when the throttle allows it. The request carries the last GPS fix, a count of 1,
	 * the given id (null on a manual refresh, the previous trackingId on a timed one) and the
	 * banner size in pixels read from resources.
	 */
	private void requestAd(int type, String id) {
		if (adSlot.shouldRetry()) {

			ServerRequest.createAdRequest(type, Core.getInstance().events.getLastPosition(), 1, id, adCallback.getActivity().getResources().getDimensionPixelSize(R.dimen.banner_width), adCallback.getActivity().getResources().getDimensionPixelSize(R.dimen.banner_height), true, AdUnits.defaultUnit, this);
		}
	}

	@Override
	public void onResultReceived(ServerRequest request, int requestId, Object result) {
		// The result is cast to Page[], so a listener on this request must always receive that
		// type.
		Page[] destinations = (Page[]) result;

		if ((destinations.length > 0) && !paused) {
			adSlot.reset();

			Page d = destinations[0];

			// The previous page's bitmap is recycled before the reference is replaced, so the old
			// image is freed and not leaked.
			if ((this.destination != null) && (this.destination.banner != null)) {
				((RecyclableBitmap) this.destination.banner).recycle();
			}
			this.destination = d;
			String trackingId = destinations[0].trackingId;
			// A visible network ad goes to the callback. A hidden network ad only schedules the
			// next refresh. Any other ad is rendered by this controller.
			if (destination.networkAd && visible) {
				if (BannerController.adCallback != null) {
					BannerController.adCallback.onAdClicked();
				}
			} else if (destination.networkAd) {
				// Delay is the ad's expiry time minus now; an expiry already passed gives a negative delay.
				Core.getInstance().telemetry.schedule(destination.updateTime * 1000L - System.currentTimeMillis(), (short) 2407, this);
			} else {
				// A throwaway loader schedules the 2402 display event for this page; the page's
				// hidden flag keeps it to once per page.
				new BannerLoader(this, destination, handler).requestDetails(destination);

				// Replacing the loader makes later click events act on the new page and not the
				// old one.
				loader = new BannerLoader(this, destinations[0], handler);

				// Assumes banner is a RecyclableBitmap holding a bitmap; a missing image throws
				// here.
				Bitmap buffer = ((RecyclableBitmap) this.destination.banner).getBitmap();
				bannerHeight = buffer.getHeight();
				// The bitmap itself travels in message 2406, so the receiving handler can draw it
				// without another lookup.
				final Message message = handler.obtainMessage();
				String url = this.destination.trackingId;
				message.what = 2406;
				message.obj = buffer;
				handler.sendMessage(message);

				// updateTime is in seconds. For example, an expiry 30 000 ms after now fires event
				// 2407 in 30 s.
				Core.getInstance().telemetry.schedule(this.destination.updateTime * 1000L - System.currentTimeMillis(), (short) 2407, this);

				if (BannerController.adCallback != null) {
					BannerController.adCallback.onAdFailed();
				}
			}
		} else {
			adSlot.markSent();
		}
	}

	@Override
	public void onRequestError(ServerRequest request, int status, byte type, Object param) {
		// Server errors are not handled here; their type and param go to Core's callback.
		Core.getInstance().sendToCallback(type, param);
	}

	public void pause() {
		bannerHeight = 0;
		paused = true;
	}

	@Override
	public void onEvent(short event, Object param) {
		// Users with advanced features get no further request, so the refresh loop stops there.
		// This branch needs destination to be non-null.
		if (2407 == event) {
			if (!UserSettings.getInstance().hasAdvancedFeatures()) {
				this.requestAd(adType, destination.trackingId);
			}
		} else {
			// Passes this controller as the param, so the loader's index resolves to -1.
			if (loader != null) {
				loader.onEvent(event, this);
			}
		}
	}
}
