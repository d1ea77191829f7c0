/*
 * Carries out the events for one ad page. Event 2402 is the scheduled display: it sends a report
 * and posts 2402 to the handler unless the owner is paused. Event 2403 is a click, which branches
 * on the page kind to show details, open a URL, open the shop or open a search screen, each with
 * its own report code. Events 2408 and 2410 open a sub-page or a simple place. Screens open from
 * BannerController.adCallback's activity. Image ads requested here come back through
 * onResultReceived and go to DestinationInfoActivity's current handler.
 */
package se.pridatra.android.client.ads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;

import se.pridatra.gps.Core;
import se.pridatra.gps.DataMiningManager;
import se.pridatra.gps.Navigation;
import se.pridatra.gps.UserSettings;
import se.pridatra.core.request.ClientCallback;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.model.GpsFix;
import se.pridatra.model.Page;
import se.pridatra.model.Place;
import se.pridatra.model.PlaceImage;
import se.pridatra.model.SimplePlace;
import se.pridatra.util.ImageData;
import se.pridatra.util.Utils;
import se.pridatra.android.client.PurchaseManager;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.DestinationInfoActivity;
import se.pridatra.android.client.activity.FindGeneralActivity;
import se.pridatra.android.client.activity.FindPlacesActivity;
import se.pridatra.android.client.activity.ShopActivity;
import se.pridatra.android.client.activity.ShopProductActivity;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.sprites.SpriteAtlas;

public final class BannerLoader implements ResponseListener, ClientCallback {

	/**
	 * Supplies the paused flag and is passed on to each child loader created here.
	 */
	final BannerController owner;
	private Place destination;
	private Handler handler;
	/**
	 * handler may be null; only the 2402 branch checks for that.
	 */
	public BannerLoader(BannerController owner, Place destination, Handler handler) {
		this.owner = owner;
		this.destination = destination;
		this.handler = handler;

	}

	@Override
	public final void onEvent(short event, Object param) {
		Place singleDest = this.destination;

		UserSettings settings = UserSettings.getInstance();
		Navigation navigation = Core.getInstance().navigator;
		DataMiningManager statsManager = Core.getInstance().dataMining;
		int mute = settings.volume;
		// Null when the place is not a Page. Events 2408 and 2403 dereference d, so they require a
		// Page.
		Page d = (singleDest instanceof Page) ? (Page) singleDest : null;
		String url = (d != null) ? d.trackingId : null;
		GpsFix fix = Core.getInstance().events.getLastPosition();

		// An Integer param becomes the index; any other param, such as the controller passed by
		// BannerController, gives -1.
		int index = (param instanceof Integer) ? (Integer) param : -1;

		switch (event) {

		// Reports code 6. If the sub-page has no banner, a kind-1 image ad is requested and a
		// placeholder is shown until it arrives.
		case 2408:
			statsManager.sendAdReport((short) 6, null, url, fix);
			if (d.subPage.banner == null) {
				ServerRequest.createImageAd(url, 1, SpriteAtlas.defaultSpriteSizes[56], new BannerLoader(owner, d, handler));
				d.subPage.image = new PlaceImage(createPlaceholderImage());
			} else {
				d.subPage.image = new PlaceImage(d.subPage.banner);
			}
			BannerController.openDestination(d.subPage);
			break;
		case 2410:
			// param must be a String here. It becomes the place's identifier paired with the
			// current place's name, with category 7.
			Place destination = new SimplePlace((String) param, singleDest.getName());

			destination.category = 7;
			BannerController.openDestination(destination);
			break;
		case 2403:
			switch (d.kind) {
			// Picks the image three ways. An invalid page gets a bitmap drawn with string 1038. A
			// page without a banner but with an image field requests a kind-0 image ad and shows a
			// placeholder meanwhile. Otherwise the existing banner is wrapped.
			case 0:
				if (!d.isValid()) {
					Bitmap buffer = Bitmap.createBitmap(SpriteAtlas.defaultSpriteSizes[61], SpriteAtlas.defaultSpriteSizes[62], Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(buffer);
					c.drawText(Utils.getString(1038), 10, 10, new Paint());
					d.image = new PlaceImage(new RecyclableBitmap(buffer));
				} else if ((d.banner == null) && d.hasField("image")) {
					ServerRequest.createImageAd(url, 0, SpriteAtlas.defaultSpriteSizes[56], new BannerLoader(owner, d, handler));
					d.image = new PlaceImage(createPlaceholderImage());
				} else {
					d.image = new PlaceImage(d.banner);
				}
				// sortIndex is consumed once: it is copied into index and then reset to -1, so a
				// second click keeps the param-derived index.
				if (d.sortIndex != -1) {
					index = d.sortIndex;
					d.sortIndex = -1;
				}
				// Only valid pages send report code 1; invalid ones still open.
				if (d.isValid()) {
					statsManager.sendAdReport((short) 1, null, url, fix);
				}
				BannerController.openDestination(d);
				break;
			case 1:
				statsManager.sendAdReport((short) 10, d.description, url, fix);
				ClientUtils.openUrl(BannerController.adCallback.getActivity(), d.description);
				break;
			case 2:
				// Blank text is normalised to null. For example, "  " becomes null, so the shop
				// front page opens and the report carries null.
				d.description = (d.description != null && d.description
						.trim().length() > 0) ? d.description : null;
				statsManager.sendAdReport((short) 12, d.description, url, fix);
				String storeCat = d.description;

				PurchaseManager pm = PurchaseManager.getInstance();
				// The purchase manager is reset before either shop screen is launched.
				pm.reset();

				// without a category the shop front page is opened
				Intent intent = null;
				if (storeCat == null) {
					intent = ResultReceiverIntents.createIntent(BannerController.adCallback.getActivity(),
							ShopActivity.class);
				} else {
					intent = ResultReceiverIntents.createIntent(BannerController.adCallback.getActivity(),
							ShopProductActivity.class);
					ShopProductActivity.putCategoryExtra(intent, storeCat);
				}
				BannerController.adCallback.getActivity().startActivityForResult(intent, 0);
				break;
			case 3:
				// Kind 3 only sends report code 13 and opens nothing.
				statsManager.sendAdReport((short) 13, d.description, url, fix);
				break;
			case 4:
				statsManager.sendAdReport((short) 14, null, url, fix);
				// Search type 6 with activity context 2; kind 5 below uses type 4 with context 3.
				intent = ResultReceiverIntents.createIntent(BannerController.adCallback.getActivity(), FindGeneralActivity.class);
				BaseActivity.putSearchType(intent, 6);
				ResultReceiverIntents.putActivityContext(intent, 2);
				BannerController.adCallback.getActivity().startActivityForResult(intent, 0);
				break;
			case 5:
				statsManager.sendAdReport((short) 15, null, url, fix);
				intent = ResultReceiverIntents.createIntent(BannerController.adCallback.getActivity(), FindGeneralActivity.class);
				BaseActivity.putSearchType(intent, 4);
				ResultReceiverIntents.putActivityContext(intent, 3);
				BannerController.adCallback.getActivity().startActivityForResult(intent, 0);
				break;
			case 6:
				statsManager.sendAdReport((short) 16, null, url, fix);
				intent = ResultReceiverIntents.createIntent(BannerController.adCallback.getActivity(), FindPlacesActivity.class);
				BannerController.adCallback.getActivity().startActivityForResult(intent, 0);
				break;
			}
			break;
		case 2402:
			// The report and the message are both skipped while the owner is paused. A null
			// handler still sends the report.
			if (!owner.paused) {
				statsManager.sendAdReport((short) 0, null, url, fix);
				if (handler != null) {
					final Message message = handler.obtainMessage();
					message.what = 2402;
					handler.sendMessage(message);
				}
			}
			break;
		}
	}

	/**
	 * Draws string 1028 at (10, 10) on an ARGB_8888 bitmap sized by sprite sizes 61 and 62,
	 * wrapped so it can later be recycled.
	 */
	private static ImageData createPlaceholderImage() {
		Bitmap buffer = Bitmap.createBitmap(
				SpriteAtlas.defaultSpriteSizes[61],
				SpriteAtlas.defaultSpriteSizes[62], Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(buffer);
		c.drawText(Utils.getString(1028), 10, 10, new Paint());
		return new RecyclableBitmap(buffer);
	}

	/**
	 * Schedules the display event for the given page, once per page.
	 */
	public final void requestDetails(Page d) {
		// hidden marks the page as already scheduled, so a repeat call for the same page does
		// nothing. The event fires after Page.timeoutMs on a fresh loader bound to the page.
		if (!d.hidden) {
			d.hidden = true;
			Core.getInstance().telemetry.schedule(Page.timeoutMs, (short) 2402, new BannerLoader(owner, d, handler));
		}
	}

	@Override
	public final void onRequestError(ServerRequest request, int status, byte type, Object param) {
		// Errors go straight to Core's callback with their type and param.
		Core.getInstance().sendToCallback(type, param);
	}

	@Override
	public void onResultReceived(ServerRequest request, int requestId, Object result) {
		// dispatchMessage runs the handler synchronously on the calling thread and does not queue
		// it. The message is dropped when no DestinationInfoActivity handler is registered.
		Message msg = Message.obtain();
		msg.what = 2;
		msg.obj = result;
		if (DestinationInfoActivity.currentHandler != null) {
			DestinationInfoActivity.currentHandler.dispatchMessage(msg);
		}
	}
}
