/*
 * Runs the map screen. It builds the GL map view, the zoom, layer and my-position buttons, and an
 * ad area. onCreate then chooses what to show from the launch intent or saved state: a place, a
 * traffic incident, a detour, a route, the alternative-route overview, or a position or query from
 * an external view intent. Saved objects travel through ObjectStash: onSaveInstanceState stores
 * the center, the selected place and the incident and puts the returned int keys in the bundle,
 * and onCreate fetches them back by those keys. onPause and onResume pause and resume the GL view,
 * the engine and the route-traffic receiver together. onResume also asks the server for popup
 * messages, which come back through onResultReceived, and the ad callbacks swap visibility between
 * the ad space and the banner frame.
 */
package se.pridatra.android.client.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.actionbar.CompatBarStyle;
import se.pridatra.android.client.actionbar.ExtendedNativeBarStyle;
import se.pridatra.android.client.actionbar.NativeBarStyle;
import se.pridatra.android.client.ads.AdCallback;
import se.pridatra.android.client.ads.AdListenerAdapter;
import se.pridatra.android.client.ads.AdSpace;
import se.pridatra.android.client.ads.BannerController;
import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.android.client.opengl.GLSurfaceViewTouch;
import se.pridatra.android.client.opengl.MapRedrawListener;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.platform.LocationTracker;
import se.pridatra.android.client.report.ReportPrefs;
import se.pridatra.android.client.services.DatabaseErrorListener;
import se.pridatra.android.client.util.ObjectIntPair;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.cpu.AdUnits;
import se.pridatra.android.client.widget.AutoResizeTextView;
import se.pridatra.android.client.widget.EllipsisListener;
import se.pridatra.android.client.widget.EllipsisTextView;
import se.pridatra.android.client.widget.MapPopupView;
import se.pridatra.android.hybrid.HybridMap;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.Address;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Place;
import se.pridatra.route.guide.Route;
import se.pridatra.tiles.TrafficHeader;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.util.Utils;

public class ShowMapActivity extends BaseActivity implements ResponseListener, AdCallback,
		DatabaseErrorListener, MapRedrawListener {
	/**
	 * Static, so it is shared by every instance of this activity; it is assigned only in the
	 * bottom bar branch of onCreate.
	 */
	private static RadioButton radioOne;

	public NavigationGLEngine navigationEngine;

	private static int savedRouteIndex = -1;

	/**
	 * One action string serves as the filter for routeTrafficReceiver and as the action of the
	 * broadcast that the overview setup sends to ask for a first refresh.
	 */
	public static String routeTrafficAction = "BROADCAST_ALTERNATIVE_ROUTE_TRAFFIC_UPDATE";
	/**
	 * Static, so its value lasts across activity instances for the whole process; either popup
	 * branch in onResume sets it.
	 */
	private static boolean trafficRequested = false;
	/**
	 * Becomes true only after onPause has really unregistered the receiver, so onResume registers
	 * the receiver again only in the mode that registered it first.
	 */
	private boolean routeTrafficPaused = false;

	BannerController bannerController;

	Button zoomInButton;

	Button zoomOutButton;

	private GLSurfaceViewTouch glView;

	AdView adView;

	ImageButton addButton;

	private FrameLayout adSpaceLayout;

	ArrayList<String> recentNames = new ArrayList<String>();
	
	/**
	 * -1 matches no orientation constant, so the first configuration change always counts as a new
	 * orientation.
	 */
	private int lastOrientation = -1;
	
	/**
	 * The banner controller and the hybrid map are both given this handler. It acts on two message
	 * codes: 2406 shows the add button with the Bitmap carried in msg.obj, and 6 ends the hybrid
	 * map load started in onResume.
	 */
	Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			// The add button is null until onCreate looks it up, so a 2406 that arrives earlier is
			// ignored.
			if (msg.what == 2406 && addButton != null) {
				addButton.setVisibility(View.VISIBLE);
				addButton.setImageBitmap((Bitmap) msg.obj);
			}

			if (msg.what == 6) {
				// The dialog is null when message 6 arrives without onResume having shown it.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (navigationEngine != null) {
					navigationEngine.reloadMap();
				}
			}
		}
	};

	// enables or disables the zoom buttons depending on the current zoom level
	private boolean updateZoomButtons() {
		boolean inRange = false;
		// At or above maxScale only zoom-in is disabled, and at or below minScale only zoom-out is
		// disabled; neither branch touches the other button. Both buttons are enabled again only
		// when the scale lies strictly inside the range, and that is also the only case that
		// returns true.
		if (navigationEngine.getCurrentScale() >= navigationEngine.maxScale) {
			zoomInButton.setEnabled(false);
		} else if (navigationEngine.getCurrentScale() <= navigationEngine.minScale) {
			zoomOutButton.setEnabled(false);
		} else {
			zoomOutButton.setEnabled(true);
			zoomInButton.setEnabled(true);
			inRange = true;
		}
		return inRange;
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Configuration changes that keep the same orientation are ignored. On a real rotation the
	    // engine is told that the map popup is hidden, and the one-shot layout listener is added
	    // again so that it runs against the new root size.
	    if (newConfig.orientation != lastOrientation) {
	    	lastOrientation = newConfig.orientation;
	    	if (navigationEngine != null) {
	    		navigationEngine.onMapPopupHidden(false);
	    	}
	    	updateGlobalLayoutListener();
	    }
	    
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Until the core has started, setup stops before any view is created.
		if (!ensureStarted()) {
			return;
		}

		// With the native bar the title is hidden, so the bar shows only icons and menu items.
		if (barStyle instanceof NativeBarStyle)
		{
			getActionBar().setDisplayShowTitleEnabled(false);
		}

		// The home screen is started, but setup still goes on, so the map is built behind it.
		if (getIntent().getBooleanExtra("GoToLauncher", false)) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}

		// Push registration is skipped when the build fingerprint starts with "generic".
		if (!Build.FINGERPRINT.startsWith("generic")) {
			Application.registerPush(this);
		}

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getBooleanExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", false)) {
				FlurryAgent.logEvent("Started app from push notification");
			}
		}

		// requestWindowFeature has to run before setContentView, so this check comes before the
		// layout is inflated.
		if (!AdUnits.showTitleBar) {
			if (getIntent().getBooleanExtra("showAlternativeRouteOverview", false)) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
		}

		super.setContentView(R.layout.activity_show_map);

		if (barStyle instanceof NativeBarStyle) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			if (AdUnits.enableHomeButton)
			{
				getActionBar().setHomeButtonEnabled(true);
			}
			// The home icon is set through the action bar: from Android 5 the bar has no view with
			// the id android.R.id.home to set it on.
			if (ReportPrefs.getInstance(this).getUnsentCount() > 0) {
				getActionBar().setIcon(R.drawable.menu_reports_actionbar);
			} else {
				getActionBar().setIcon(R.drawable.menu_actionbar);
			}
		}

		setScreenName(this.getClass().getSimpleName(), -1);

		if (navigationEngine == null) {
			navigationEngine = new NavigationGLEngine(this);
		}
		
		glView = (GLSurfaceViewTouch) findViewById(R.id.navigation_view);

		// keep screen always on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final View label = findViewById(R.id.map_note_label);
		// The engine keeps the popup view and later hands it back through getMapPopup, which
		// hidePopup and setFavouriteDrawable use.
		navigationEngine.setMapPopup((MapPopupView) label);

		zoomInButton = (Button) findViewById(R.id.zoom_in_button);

		zoomInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button state is refreshed after every zoom step, so the zoom-in button turns
				// off as soon as maxScale is reached.
				navigationEngine.zoomIn();
				updateZoomButtons();
			}
		});

		zoomOutButton = (Button) findViewById(R.id.zoom_out_button);
		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				navigationEngine.zoomOut();
				updateZoomButtons();
			}
		});

		final Button layerButton = (Button) findViewById(R.id.map_layer_button);
		layerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("Clicked layers icon in map");
				startActivity(new Intent(ShowMapActivity.this, SettingsMapActivity.class));
			}
		});

		RelativeLayout buttonsLayout = (RelativeLayout) findViewById(R.id.mapButtonsLayout);
		if (buttonsLayout != null)
		{
			// Only the bottom margin is changed, to zero; the left, top and right margins are
			// kept.
			RelativeLayout.LayoutParams buttonsLayoutParams = (RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();
			buttonsLayoutParams.setMargins(buttonsLayoutParams.leftMargin, buttonsLayoutParams.topMargin,
					buttonsLayoutParams.rightMargin, 0);
		}

		final Button myPositionButton = (Button) findViewById(R.id.myposition_button);
		myPositionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				navigationEngine.setRouteMode(true);
			}
		});

		this.addButton = (ImageButton) findViewById(R.id.main_addIbtn);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				FlurryAgent.logEvent("Clicked banner");

				bannerController.onEvent((short) 2403, null);
			}
		});

		// The controller gets this activity's handler. The add button's click handler above uses
		// the field and only runs after onCreate has set it here.
		bannerController = new BannerController(handler);
		adSpaceLayout = (FrameLayout) findViewById(R.id.clientAdSpace);

		// The ad view exists only when the top banner space has a unit id. Otherwise adView stays
		// null, and the later ad calls check adView or the unit id before using it.
		if (AdSpace.MAP_TOP_BANNER_AD_SPACE.hasUnitId()) {
			adView = new AdView(this);
			adView.a(AdSpace.MAP_TOP_BANNER_AD_SPACE.getUnitId());
			adView.a(com.google.android.gms.ads.d.g);
			adSpaceLayout.addView(adView);
		}

		navigationEngine.resetMode(0, false);

		// A URL passed in this extra is opened in a separate viewer activity before the map is set
		// up.
		if (getIntent().getStringExtra("blackberry_url") != null) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra(
					"blackberry_url"))));
		}

		final Intent launchedIntent = getIntent();

		// A VIEW intent is handled only by handleExternalIntent. All the saved-state branches
		// below are skipped for it, including the center position, the bottom bar and the showOLS
		// search.
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			handleExternalIntent(getIntent());
		} else {
			// With no saved state the launch extras take its place, so a caller can pass the same
			// keys, for example "Destination" holding an ObjectStash key, directly in the intent.
			if (savedInstanceState == null) {
				savedInstanceState = getIntent().getExtras();
			}

			Place place = null;
			if (savedInstanceState != null) {
				// -1 stands for a missing key. Any other value is an ObjectStash key, and fetch is
				// expected to return the stored Place.
				int destinationHash = savedInstanceState.getInt("Destination", -1);
				if (destinationHash != -1) {
					place = (Place) ObjectStash.fetch(destinationHash);
				}
			}

			if (place != null) {
				// Places of category 4 open their detail view; every other category is shown on
				// the map.
				if (place.category != 4) {
					navigationEngine.showPlace(place);
				} else {
					navigationEngine.showPlaceDetail(place);
				}
			} else if (savedInstanceState != null && savedInstanceState.getInt("trafficMessage", -1) != -1) {
				TrafficMessage tmsg = (TrafficMessage) ObjectStash.fetch(savedInstanceState.getInt("trafficMessage"));
				// During active navigation with a route, the incident is used as a target: a route
				// is started from the current guidance to the incident's first point instead of
				// just showing the incident.
				if (Core.getInstance().navigator.isActive() && Core.getInstance().navigator.getRoute() != null) {
					navigationEngine.startRouteTo(Core.getInstance().navigator.getRoute().getGuidance(),
							tmsg.getFirstPoint());
				} else {
					navigationEngine.showIncident(tmsg);
				}
			} else if (savedInstanceState != null && savedInstanceState.getInt("detourInfo", -1) != -1) {
				TrafficHeader header = (TrafficHeader) ObjectStash.fetch(savedInstanceState.getInt("detourInfo"));
				navigationEngine.showTraffic(header);
			} else if (savedInstanceState != null && savedInstanceState.getBoolean("showRoute", false)) {
				navigationEngine.startNavigation(false);
				navigationEngine.reloadMap();
			} else if (savedInstanceState != null
					&& savedInstanceState.getBoolean("showAlternativeRouteOverview", false)) {
				final Route route = Core.getInstance().navigator.getRoute();

				// finish() does not stop execution, so setup returns right after it.
				if (route == null) {
					finish();
					return;
				}

				// The receiver registered here is unregistered in onPause and registered again in
				// onResume through routeTrafficPaused.
				final IntentFilter intentFilter = new IntentFilter(routeTrafficAction);

				registerReceiver(routeTrafficReceiver, intentFilter);

				// The extended native bar is hidden, so the overview takes the full height.
				if (barStyle instanceof ExtendedNativeBarStyle) {
					getActionBar().hide();
				}
				
				navigationEngine.startAlternativeRoutes();

				final LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.alternativeRoutesView);

				bottomLayout.setVisibility(View.VISIBLE);
				final TextView loadingText = (TextView) bottomLayout.findViewById(R.id.loadingText);
				final AutoResizeTextView mainText = (AutoResizeTextView) bottomLayout.findViewById(R.id.routeTimeLength);
				final TextView viaText = (TextView) bottomLayout.findViewById(R.id.routeVia);
				final ImageView routeButton = (ImageView) bottomLayout.findViewById(R.id.routeButton);

				final String distance = Utils.formatDistance(Core.getInstance().navigator.getRouteDistance(), false);
				final String time = Utils.formatElapsed(Core.getInstance().navigator.getRemainingTime());

				// The loading text stays visible until routeTrafficReceiver runs for the first
				// time and hides it.
				loadingText.setText(getString(R.string.GENERAL_LOADING) + "...");
				loadingText.setVisibility(View.VISIBLE);

				final Route r = Core.getInstance().navigator.getRoute();
				final String via = (r != null) ? r.code : "";

				mainText.setText(Html.fromHtml("<b>" + time + "</b> " + "(" + distance + ")"));

				viaText.setText(via);

				// Nothing is broadcast when no traffic is pending, voice is enabled and the route
				// has no guidance. In every other case a refresh broadcast is posted to the
				// handler, so it is sent only after onCreate has returned, once the receiver
				// registered above exists.
				if (!Core.getInstance().navigator.isTrafficPending() && UserSettings.getInstance().isVoiceEnabled()
						&& Core.getInstance().navigator.getRoute().getGuidance() == null) {

				} else {
					// trigger call for new traffic update
					handler.post(new Runnable() { @Override public void run() {
						sendBroadcast(new Intent(routeTrafficAction));
					} });
				}

				routeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FlurryAgent.logEvent("Clicked navigate in alternative routes overview");
						// The route state is reset to 0 before guidance starts, and this activity
						// finishes, so Back from guidance does not return to the overview.
						Core.getInstance().navigator.getRoute().resetState(0);
						
						startActivity(new Intent(ShowMapActivity.this, GuidanceActivity.class));

						finish();
					}
				});

				LinearLayout mainView1 = (LinearLayout) findViewById(R.id.linearLayout1);
				LinearLayout mainView2 = (LinearLayout) findViewById(R.id.linearLayout2);
				TextView copyRight = (TextView) findViewById(R.id.mapCopyrightText);
				
				Resources resources = getResources();
				float pxCopy = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, resources.getDisplayMetrics());
				float px = resources.getDimension(R.dimen.alternative_routes_bottom_view_height);
				int pad = (int) (px + pxCopy);
				mainView1.setPadding(mainView1.getPaddingLeft(), mainView1.getPaddingTop(),
						mainView1.getPaddingRight(), pad);
				mainView2.setPadding(mainView2.getPaddingLeft(), mainView2.getPaddingTop(),
						mainView2.getPaddingRight(), pad);
				copyRight.setPadding(copyRight.getPaddingLeft(), copyRight.getPaddingTop(),
						copyRight.getPaddingRight(), pad);

				navigationEngine.reloadMap();
			} else {
				// This is the engine center that onRetainCustomNonConfigurationInstance returned
				// for the previous instance. It is null on a fresh start, and then the map keeps
				// the engine's own focus.
				GeoPoint center = (GeoPoint) getLastCustomNonConfigurationInstance();
				if (center != null) {
					navigationEngine.setFocusPoint(center);
					navigationEngine.reloadMap();
				}
			}

			// This check runs after whichever branch above ran, so a saved center replaces the
			// focus point that branch set. For example, after a rotation the map keeps its place
			// instead of jumping to the Destination.
			if (savedInstanceState != null && savedInstanceState.getInt("centerPosition", -1) != -1) {
				int centerHash = savedInstanceState.getInt("centerPosition");
				Object obj = ObjectStash.fetch(centerHash);
				if (obj instanceof GeoPoint) {
					GeoPoint center = (GeoPoint) obj;
					navigationEngine.setFocusPoint(center);
					navigationEngine.reloadMap();
					if (AppConfig.debug) {
						Log.d(ShowMapActivity.class.getSimpleName(), "Found center position " + obj);
					}
				} else if (obj != null) {
					Log.w(ShowMapActivity.class.getSimpleName(),
							"Did not get a Position as centerPosition " + obj.getClass().getCanonicalName());
				} else {
					Log.w(ShowMapActivity.class.getSimpleName(),
							"No centerPosition found for key" + centerHash);
				}
			}

			// Only the second radio button does anything: it opens the travel plan for a result
			// and tells it that it came from the bottom bar.
			if (savedInstanceState != null && savedInstanceState.getBoolean("showBottomBar", false) == true) {
				findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
				radioOne = (RadioButton) findViewById(R.id.bottom_bar).findViewById(R.id.radio1);

				findViewById(R.id.bottom_bar).findViewById(R.id.radio1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

				findViewById(R.id.bottom_bar).findViewById(R.id.radio2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent i = ResultReceiverIntents.createIntent(ShowMapActivity.this,
								TravelPlanActivity.class);
						i.putExtra("BottomBar", true);
						ShowMapActivity.this.startActivityForResult(i, 0);
					}
				});

			}

			if (launchedIntent != null) {
				// onSearchRequested opens the search UI only when the launching intent asks for
				// it.
				if (launchedIntent.getBooleanExtra("showOLS", false) == true) {
					onSearchRequested();
				}
			}
		}
	}

	private void handleExternalIntent(Intent intent) {
		// The intent's data string and its categories are logged as event parameters. The
		// categories are joined with a trailing comma, so ["a","b"] becomes "a,b,".
		Map<String, String> params = new HashMap<String, String>();
		params.put("Intent Data", intent.getDataString());
		Set<String> categories = intent.getCategories();
		StringBuilder catText = new StringBuilder();
		if (categories != null) {
			Iterator<String> it = categories.iterator();
			while (it.hasNext()) {
				String next = it.next();
				catText.append(next).append(",");
			}
		}
		params.put("Intent Categories", catText.toString());

		FlurryAgent.logEvent("Started from external intent", params);

		if (AppConfig.debug) {
			Log.d(ShowMapActivity.class.getSimpleName(), "Map intent data received:" + intent.getDataString());
		}

		boolean isDrive = false;
		// Drive mode is chosen by the scheme alone, ignoring case. In drive mode a found position
		// starts routing; otherwise the map is only centered.
		if (intent.getScheme() != null && intent.getScheme().equalsIgnoreCase("google.navigation")) {
			isDrive = true;
		}

		float[] pos = null;

		Uri uri = intent.getData();
		// For example, "google.navigation:q=59.33,18.06" goes to parseQueryPosition, which strips
		// "q=" and returns [59.33, 18.06]. "geo:59.33,18.06?z=10" goes to parseSchemePosition,
		// which cuts at '?' first.
		if (isDrive && uri != null) {
			pos = parseQueryPosition(uri);
		} else {
			pos = parseSchemePosition(uri);
		}

		if (pos == null && uri != null) {
			String posString = null;
			try {
				posString = uri.getQueryParameter("ll");
			} catch (UnsupportedOperationException e) {
				Log.e("ShowMapActivity", "Failed to parse intent URI " + uri);
				posString = null;
			}
			// We only accept position format "x,x" in query parameter ll
			if (posString != null && posString.contains(",")) {
				String[] vals = posString.split(",");
				// Extra values are ignored, so "1,2,3" gives [1, 2]. Unlike the two parsers, this
				// path does not reject 0,0.
				if (vals != null && vals.length >= 2) {
					// A non-numeric "ll" value leaves pos null.
					try {
						pos = new float[] { Float.parseFloat(vals[0]), Float.parseFloat(vals[1]) };
					} catch (NumberFormatException nfe) {
						pos = null;
					}
				}
			}
		}

		if (pos != null && isDrive)
		{
			GeoPoint coord = new GeoPoint(pos[0], pos[1]);

			String extra = null;
			if (intent.getData() != null && intent.getData().isHierarchical()) {
				// get name if exists
				extra = intent.getData().getQueryParameter("q");
			}

			if (AppConfig.debug) {
				Log.d(ShowMapActivity.class.getSimpleName(), "Driving to " + coord);
			}

			// The "q" parameter names the destination only when it is longer than two characters.
			// For example, "ab" or a missing q gives the name "Received".
			Place place = new Place((byte) 6, (extra == null || extra.length() <= 2) ? "Received" : extra, new Address(), coord);
			Vector<Place> waypoints = new Vector<Place>();
			waypoints.add(place);

			FlurryAgent.logEvent("Drive to", true);

			// The destination is recorded before the route request is built, so it is already set
			// when the detour progress returns.
			pendingDestination = place;

			// Traffic is used only when voice is enabled and the volume setting is not 7. The same
			// volume value is also passed to the route request.
			boolean useTraffic = UserSettings.getInstance().isVoiceEnabled() && UserSettings.getInstance().volume != 7;
			ServerRequest request = Core.getInstance().navigator.createRouteRequest(null, waypoints,
					UserSettings.getInstance().volume, false, null, useTraffic, false, false, 0, false);
			GuidanceDelegate.getInstance().showDetourProgress(this, request);
		} else {
			GeoPoint coord = null;
			if (pos != null) // Position from URL overrides the last center
			{
				if (AppConfig.debug) {
					Log.d(ShowMapActivity.class.getSimpleName(), "Tries to center on position: " + pos[0] + " " + pos[1]);
				}
				coord = new GeoPoint(pos[0], pos[1]);
			} else {
				// Without a position, the map falls back to the retained center and starts a
				// search instead. For example, "google.navigation:q=Main Street" has no comma, so
				// no position is found. Its query lookup throws and is caught, and in drive mode
				// the query comes from the scheme-specific part "q=Main Street", which becomes
				// "Main Street".
				coord = (GeoPoint) getLastCustomNonConfigurationInstance();

				String query = null;
				try {
					query = uri.getQueryParameter("q");
				} catch (UnsupportedOperationException e) {
					query = null;
				}

				if (query == null) {
					if (isDrive) {
						String tmpQuery = uri.getSchemeSpecificPart();
						if (tmpQuery != null) {
							query = tmpQuery.replace("q=", "");
						}
					} else {
						String tmpQuery = uri.getQuery();
						if (tmpQuery != null) {
							query = tmpQuery.replace("q=", "");
						}
					}
				}

				if (query != null) {
					try {
						// If triggerSearch throws, the search UI is opened with the query already
						// filled in.
						triggerSearch(query, null);
					} catch (Exception e) {
						startSearch(query, false, null, false);
						Log.d(ShowMapActivity.class.getSimpleName(), "Failed to start search ", e);
					}
				}
			}

			if (coord != null) {
				navigationEngine.setFocusPoint(coord);
				navigationEngine.nextPowerOfTwo(10485.76F);
				navigationEngine.reloadMap();
			}
		}
	}

	private float[] parseQueryPosition(Uri uri) {
		float[] pos = null;
		String positionHash = uri.getSchemeSpecificPart();
		// The position is taken from the scheme-specific part. It drops a leading "q=", and
		// otherwise drops the first three characters, so "ll=59.3,18.0" becomes "59.3,18.0". The
		// part is expected to be at least three characters long unless it starts with "q=".
		String position = positionHash.startsWith("q=") ? positionHash.substring(2) : positionHash.substring(3);
		if (position != null && position.contains(",")) {
			String[] vals = position.split(",");
			if (vals.length >= 2) {
				String latitude = vals[0];
				String longitude = vals[1];
				// Anything after '&' in the longitude is cut off, so "18.06&mode=d" becomes
				// "18.06".
				if (longitude.contains("&")) {
					int index = longitude.indexOf("&");
					longitude = longitude.substring(0, index);
				}
				float latitudeFloat;
				float longitudeFloat;
				try {
					latitudeFloat = Float.valueOf(latitude.trim());
					longitudeFloat = Float.valueOf(longitude.trim());
				} catch (NumberFormatException nfe) {
					Log.d(ShowMapActivity.class.getSimpleName(), "Position could not be formated");
					// An unparsable number returns null, the same as a missing comma or the exact
					// point 0,0.
					return pos;
				}
				if (isValidPosition(latitudeFloat, longitudeFloat)) {
					pos = new float[] { latitudeFloat, longitudeFloat };
				}
			}
		}
		return pos;
	}

	private float[] parseSchemePosition(Uri uri) {
		float[] pos = null;
		String positionHash = uri.getSchemeSpecificPart();
		if (positionHash != null && positionHash.contains(",")) {
			// The comma test looks at the whole part, but the values are read only from the text
			// before the first '?'. So "label?a,b" passes the test, then yields only "label" and
			// returns null.
			String[] vals = positionHash.split("\\?")[0].split(",");
			if (vals.length >= 2) {
				String latitude = vals[0];
				String longitude = vals[1];
				if (AppConfig.debug) {
					Log.d(ShowMapActivity.class.getSimpleName(), "Try to parse: " + latitude + " , " + longitude);
				}
				float latitudeFloat;
				float longitudeFloat;
				try {
					latitudeFloat = Float.valueOf(latitude.trim());
					longitudeFloat = Float.valueOf(longitude.trim());
				} catch (NumberFormatException nfe) {
					Log.d(ShowMapActivity.class.getSimpleName(), "Position could not be formated");
					return pos;
				}
				if (isValidPosition(latitudeFloat, longitudeFloat)) {
					pos = new float[] { latitudeFloat, longitudeFloat };
				}
			}
		}
		return pos;
	}

	private static boolean isValidPosition(float latitude, float longitude) {
		// Only the exact point (0, 0) is rejected; (0, 18.06) or (59.33, 0) pass.
		return latitude != 0 || longitude != 0;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// register for ad events
		BannerController.adCallback = this;

		FlurryAgent.logEvent("Show map");

		// Users without advanced features get an ad listener on the banner. Users with advanced
		// features have both the ad frame and the add button hidden, and the views are looked up
		// again in case onCreate returned before assigning them.
		if (!UserSettings.getInstance().hasAdvancedFeatures() && AdSpace.MAP_TOP_BANNER_AD_SPACE.hasUnitId()
				&& adView != null) {
			adView.a(new AdListenerAdapter(this));
		} else if (UserSettings.getInstance().hasAdvancedFeatures()) {

			if (adSpaceLayout == null) {
				adSpaceLayout = (FrameLayout) findViewById(R.id.clientAdSpace);
			}

			if (adSpaceLayout != null) {
				adSpaceLayout.setVisibility(View.GONE);
			}

			if (addButton == null) {
				addButton = (ImageButton) findViewById(R.id.main_addIbtn);
			}

			if (addButton != null) {
				addButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Detaching in onStop means GuidanceDelegate does not use this activity while it is not
		// visible.
		GuidanceDelegate.getInstance().detachActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (!UserSettings.getInstance().hasAdvancedFeatures() && AdSpace.MAP_TOP_BANNER_AD_SPACE.hasUnitId()
				&& adView != null) {
			adView.b();
		}

		// onCreate reads this flag to open search. Clearing it on the activity's intent keeps a
		// later read of the same intent object from opening search again.
		getIntent().putExtra("showOLS", false);

		if (glView != null) {
			glView.onPause();
		}
		if (navigationEngine != null) {
			navigationEngine.onPause();
		}
		if (bannerController != null) {
			bannerController.pause();
		}

		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so routeTrafficPaused is set only when this call succeeds.
			unregisterReceiver(routeTrafficReceiver);
			routeTrafficPaused = true;
		} catch (IllegalArgumentException e) {
			// Receiver may not have been registered
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs when onCreate returned early or the activity is finishing, so setup
		// stops here before it touches views that may not exist.
		if (this.finishing || !ensureStarted()) {
			return;
		}

		if (!UserSettings.getInstance().hasAdvancedFeatures() && AdSpace.MAP_TOP_BANNER_AD_SPACE.hasUnitId()
				&& adView != null) {
			adView.c();
		}

		// The server's popup messages (request 73, answered to uiHandler as message 9): the news
		// popup is asked for on every resume while it is enabled; the general one only once per
		// process, because trafficRequested is static, and only when the fallback is off and the
		// user has not asked not to see it again; the agreement popup while it is enabled.
		if (UserSettings.getInstance().enabledByDefaultOption) {
			trafficRequested = true;
			ServerRequest.createPopupMessageRequest(this, 1);
		} else if (!Application.fallbackEnabled && trafficRequested != true && Core.getInstance().preferences.laterOptInOption != true) {
			trafficRequested = true;
			ServerRequest.createPopupMessageRequest(this, 0);
		}

		if (UserSettings.getInstance().optInOption == true) {
			ServerRequest.createPopupMessageRequest(this, 2);
		}

		Intent intent = getIntent();
		// The compat bar's home item is enabled and shows the reports icon while unsent reports
		// exist, except in the alternative-route overview.
		if (barStyle instanceof CompatBarStyle && intent.getBooleanExtra("showAlternativeRouteOverview", false) == false) {
			final View v = findViewById(R.id.actionbar_compat_home_item);
			v.setEnabled(true);
			if (ReportPrefs.getInstance(this).getUnsentCount() > 0) {
				((ImageButton) v).setImageResource(R.drawable.menu_reports_actionbar);
			} else {
				((ImageButton) v).setImageResource(R.drawable.menu_actionbar);
			}
		}

		// Focus is moved to the content root and any search field that still has it is cleared, so
		// the search field is not focused when the map comes back.
		findViewById(android.R.id.content).requestFocus();
		final View olsView = getCurrentFocus();
		if (olsView != null && olsView instanceof AutoCompleteTextView) {
			olsView.clearFocus();
		}
		
		// When the hybrid map is not ready, a progress dialog is shown and the map is loaded off
		// the UI thread; the handler dismisses the dialog and reapplies the position on message 6.
		if (HybridSettings.isEnabled() && Utils.canUseService() && !HybridMap.getInstance().hasMap())
		{
			progressDialog = showProgressDialog(ShowMapActivity.this, getText(R.string.GENERAL_LOADING), null);

			HybridMap.getInstance().setHandler(handler);
			new Thread() {
				@Override
				public void run() {
					HybridMap.getInstance().waitUntilReady(0);
				}
			}.start();
		}

		loading = false;
		
		// The engine gets this activity as its context and redraw listener on each resume, before
		// the GL view is handed the engine and resumed.
		navigationEngine.setContext(this);

		ServerRequest.lastActivityTime = System.currentTimeMillis();

		if (glView == null) {
			glView = (GLSurfaceViewTouch) findViewById(R.id.navigation_view);
		}
		
		navigationEngine.setRedrawListener(this);
		glView.setController(navigationEngine);
		glView.onResume();

		// This registers the receiver again only if onPause unregistered it, so screens outside
		// the overview never get the receiver.
		if (routeTrafficPaused) {
			registerReceiver(routeTrafficReceiver, new IntentFilter(routeTrafficAction));
			routeTrafficPaused = false;
		}

		final boolean animatedShow = getIntent().getBooleanExtra("showAlternativeRouteOverview", false);

		if (animatedShow) {
			TextView routeMode = (TextView) findViewById(R.id.routeMode);
			// In the overview, the route kind name and the consider-traffic label are shown in
			// upper case; the label is hidden when voice is disabled.
			routeMode.setText(Route.getKindName(Core.getInstance().navigator.getRoute().getKind()).toUpperCase());

			TextView tv = (TextView) findViewById(R.id.considerTraffic);
			if (UserSettings.getInstance().isVoiceEnabled()) {
				tv.setText(getResources().getString(R.string.NAVIGATIONSETTINGS_CONSIDER_TRAFFIC).toUpperCase());
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}

		// The banner frame is hidden in the overview and for users with advanced features. The
		// banner controller is refreshed only when neither holds, and only then is the banner
		// shown.
		if (animatedShow || UserSettings.getInstance().hasAdvancedFeatures()) {
			if (findViewById(R.id.frameLayout1) != null) {
				((FrameLayout) findViewById(R.id.frameLayout1)).setVisibility(View.GONE);
			}
		} else if (findViewById(R.id.frameLayout1) != null) {
			((FrameLayout) findViewById(R.id.frameLayout1)).setVisibility(View.VISIBLE);
		}

		if (navigationEngine != null) {
			navigationEngine.reloadMap();
		}

		if (!animatedShow && !UserSettings.getInstance().hasAdvancedFeatures() && bannerController != null) {
			bannerController.refresh();
		}

		updateGlobalLayoutListener();
	}

	private void updateGlobalLayoutListener() {
		// Each call adds a new listener to the root view's tree observer, and each listener
		// removes itself on its first layout pass, so it runs only once.
		FrameLayout clientAdSpace = (FrameLayout) findViewById(R.id.frameLayout1);
		
		if (clientAdSpace != null) {

			final View rootView = clientAdSpace.getRootView();
			final FrameLayout adSpace = clientAdSpace;
			
			ViewTreeObserver vto = rootView.getViewTreeObserver();
			if (vto.isAlive()) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						try {

							Resources res = getResources();

							float scale = res.getDisplayMetrics().density;
							// getDimension already returns pixels and the result is multiplied by
							// the density again. For example, a dimension of 16 px at density 2
							// gives a top margin of 32 px on the banner frame when the native bar
							// is used.
							int paddingX = (int) (res.getDimension(R.dimen.margin_side_standard) * scale);
							int paddingY = 0;

							rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

							if (barStyle instanceof NativeBarStyle) {
								ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) adSpace
										.getLayoutParams();
								marginParams.topMargin = paddingX + paddingY;
							}
							
							boolean isLandscape =  getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
							
							int containerSize = paddingX + paddingY;
							if (isLandscape) {
								containerSize += Math.max(rootView.getWidth(), rootView.getHeight());
							} else {
								containerSize += Math.min(rootView.getWidth(), rootView.getHeight());
							}
							
							int iconSize = adSpace.getWidth();
							
							paddingX = (0);
							paddingY = (0);
							
							if (isLandscape) {
								paddingX /= 2;
							} else {
								paddingY /= 2;
							}

							iconSize -= paddingX;
						} catch (Exception e) {
							Log.e("ShowMapActivity", "Failed to do dynamic layout", e);
						}
					}

				});
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The ad view is torn down under the same condition that created and resumed it.
		if (!UserSettings.getInstance().hasAdvancedFeatures() && AdSpace.MAP_TOP_BANNER_AD_SPACE.hasUnitId()
				&& adView != null) {
			adView.a();
		}

		if (Application.pushRegistered) {
			try {
				// Any Throwable is caught here, so a failure to unregister the push receiver
				// cannot abort onDestroy.
				GCMRegistrar.c(this);
			} catch (Throwable e) {
				Log.w("HomeActivity", "Failed to unregister receiver.", e);
			}
		}
		
		if (navigationEngine != null) {
			// Destruction goes through the engine's post instead of being called directly here.
			navigationEngine.post(new Callable<Object>() {
				public Object call() {
					navigationEngine.destroy();
					return null;
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public static void putBottomBarExtra(Intent intent, boolean show) {
		intent.putExtra("showBottomBar", false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (inflater != null) {
			inflater.inflate(R.menu.map_menu, menu);
		}

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selection with a title is logged first. Favourites opens over a cleared stack and
		// returns a result; all other items go to the base activity.
		boolean ret = false;
		if (item != null) {
			CharSequence menuText = item.getTitle();
			if (menuText != null) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Item", menuText.toString());
				FlurryAgent.logEvent("Open Menu", params);
			}

			switch (item.getItemId()) {
			case R.id.menu_favourites:
				final Intent i = ResultReceiverIntents.createIntent(this, FavouritesActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(i, 0);
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
			}
		}
		return ret;
	}

	public void onClickMap(View v) {

	}

	public void onClickItinerary(View v) {

	}

	public void onClickTurn(View v) {

	}

	public final void hidePopup() {
		if (navigationEngine != null) {
			// The popup may not exist yet, so both the engine and its popup are checked before it
			// is hidden.
			if (navigationEngine.getMapPopup() != null) {
				navigationEngine.getMapPopup().setVisibility(View.GONE);
			}
		}
	}

	public final void setFavouriteDrawable(Drawable drawable) {

		// This expects the engine to already hold the popup and the popup to contain listIcon;
		// neither is checked.
		ImageView icon = (ImageView) navigationEngine.getMapPopup().findViewById(R.id.listIcon);
		icon.setImageDrawable(drawable);

	}

	@Override
	public void onBackPressed() {
		// A route that is not idle is ended first, without asking.
		Route route = null;
		if (Core.getInstance().navigator != null) {
			route = Core.getInstance().navigator.getRoute();
		}

		if (route != null) {
			if (!route.isIdle()) {
				Core.getInstance().navigator.end(false);
			}
		}

		// While the navigator is active or still holds a route, Back asks before stopping, unless
		// the intent sets doNotEndGuide. Yes ends navigation, clears the guidance handler and
		// calls onBackPressed again, which repeats these checks. So the dialog shows again if the
		// navigator still reports active or still has a route.
		if (Core.getInstance().navigator != null
				&& (Core.getInstance().navigator.isActive() == true || Core.getInstance().navigator.getRoute() != null)
				&& getIntent().getBooleanExtra("doNotEndGuide", false) == false) {
			final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Core.getInstance().navigator.end(false);
						GuidanceDelegate.getInstance().setHandler((Handler) null);
						onBackPressed();
						break;
					default:
						break;
					}
				}
			};
			showChoiceDialog(null, getString(R.string.INFO_DO_YOU_WISH_TO_STOP_NAVIGATION), R.string.BUTTON_NO,
					dialogListener, R.string.BUTTON_YES, dialogListener).show();
		} else {
			// Back with the search field focused only moves focus to the content root; the
			// activity is left only when the field is not focused.
			final View olsView = getCurrentFocus();
			if (olsView != null && olsView instanceof AutoCompleteTextView) {
				findViewById(android.R.id.content).requestFocus();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Refreshes the alternative-route overview panel with the navigator's current remaining time,
	 * distance, route code and traffic delay. Registered in the alternative route overview
	 * branch of onCreate, unregistered in onPause and registered again in onResume.
	 */
	private final BroadcastReceiver routeTrafficReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.alternativeRoutesView);
			final AutoResizeTextView mainText = (AutoResizeTextView) bottomLayout.findViewById(R.id.routeTimeLength);
			final TextView viaText = (TextView) bottomLayout.findViewById(R.id.routeVia);
			final EllipsisTextView trafficText = (EllipsisTextView) bottomLayout.findViewById(R.id.routeTrafficDelay);
			final TextView loadingText = (TextView) bottomLayout.findViewById(R.id.loadingText);

			loadingText.clearAnimation();
			loadingText.setVisibility(View.GONE);

			// The navigator's current values are read on each broadcast, so the panel shows
			// whichever route the navigator holds at that moment.
			final String distance = Utils.formatDistance(Core.getInstance().navigator.getRouteDistance(), false,
					false, false);
			final String time = Utils.formatElapsed(Core.getInstance().navigator.getRemainingTime());

			final Route r = Core.getInstance().navigator.getRoute();
			final String via = (r != null) ? r.code : "";

			mainText.setText(Html.fromHtml("<b>" + time + "</b> " + "(" + distance + ")"));
			mainText.setVisibility(View.VISIBLE);

			viaText.setText(via);
			viaText.setVisibility(View.VISIBLE);

			// The delay is in seconds. Under 60 counts as no delay, so 45 shows the no-delay text,
			// while 300 shows message 855 built from the formatted delay. If that text gets
			// ellipsised, the listener replaces it with the shorter message 854. The delay line is
			// hidden while traffic is pending or voice is disabled.
			if (!Core.getInstance().navigator.isTrafficPending() && UserSettings.getInstance().isVoiceEnabled()) {
				int trafficDelay = Core.getInstance().navigator.getDelay();

				if (trafficDelay < 60) {
					trafficText.setText(getResources().getString(R.string.TRAFFIC_NO_TRAFFIC_DELAYS));
				} else {
					final String delayString = Utils.formatElapsed(trafficDelay);
					trafficText.setText(Utils.formatMessage(855, delayString));
					trafficText.addListener(new EllipsisListener() {
						@Override
						public void onEllipsisChanged(boolean isEllipsised) {
							// use the shorter message when the text does not fit
							if (isEllipsised) {
								trafficText.setText(Utils.formatMessage(854, delayString));
							}
						}
					});
				}

				trafficText.setVisibility(View.VISIBLE);
			} else {
				trafficText.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The returned center is read back through getLastCustomNonConfigurationInstance in
		// onCreate and in handleExternalIntent.
		return navigationEngine.getCenter();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (AppConfig.debug) {
			Log.d(ShowMapActivity.class.getSimpleName(), "trying to save center position");
		}
		if (navigationEngine != null) {
			// Each object is put into ObjectStash and only its int key goes into the bundle.
			// onCreate fetches the object back with the same key, and treats a missing key as -1.
			outState.putInt("centerPosition", ObjectStash.store(navigationEngine.getCenter()));
			if (AppConfig.debug) {
				Log.d(ShowMapActivity.class.getSimpleName(), "center position saved " + navigationEngine.getCenter());
			}

			final Place destination = navigationEngine.getSelectedPlace();
			if (destination != null) {
				outState.putInt("Destination", ObjectStash.store(destination));
			}

			final TrafficMessage trafficMessage = navigationEngine.getSelectedIncident();
			if (trafficMessage != null) {
				outState.putInt("trafficMessage", ObjectStash.store(trafficMessage));
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void redraw() {
		try {
			// runOnUiThread runs the update at once on the UI thread and posts it from any other
			// thread, so the engine's view position is always updated on the UI thread.
			runOnUiThread(new Runnable() {
				public final void run() {
					navigationEngine.updateViewPosition();
				}
			});
		} catch (Throwable e) {
			Log.e(ShowMapActivity.class.getSimpleName(), "Exception in mapIsInitialized", e);
		}
	}

	@Override
	public final void onAdClicked() {
		runOnUiThread(new Runnable() {
			public final void run() {
				// A click swaps the banner frame for the ad space and then loads an ad, adding the
				// last known location when there is one. The ad view comes from onCreate whenever
				// the unit id exists.
				findViewById(R.id.frameLayout1).setVisibility(View.GONE);
				findViewById(R.id.clientAdSpace).setVisibility(View.VISIBLE);

				if (AdSpace.MAP_TOP_BANNER_AD_SPACE.hasUnitId()) {
					com.google.android.gms.ads.c adRequest = new com.google.android.gms.ads.c();
					if (LocationTracker.lastLocation != null) {
						adRequest.a(LocationTracker.lastLocation);
					}
					adView.a(adRequest.a());
					if (AppConfig.adDebug) {
						Log.i(ShowMapActivity.class.getSimpleName(), "Ad is loading");
					}
				}
			}
		});
	}

	@Override
	public final void onAdLoaded() {
		runOnUiThread(new Runnable() {
			public final void run() {
				// The swap is done only once; a load that arrives while the ad space is already
				// visible changes nothing.
				if (findViewById(R.id.clientAdSpace).getVisibility() != View.VISIBLE) {
					findViewById(R.id.frameLayout1).setVisibility(View.GONE);
					findViewById(R.id.clientAdSpace).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public final Activity getActivity() {
		return ShowMapActivity.this;
	}

	@Override
	public final void onAdFailed() {
		runOnUiThread(new Runnable() {
			public final void run() {
				// A failed ad reverses the swap, bringing back the banner frame, and an empty
				// message goes to the handler 3000 ms later.
				findViewById(R.id.clientAdSpace).setVisibility(View.GONE);
				findViewById(R.id.frameLayout1).setVisibility(View.VISIBLE);

				Message msg = new Message();
				handler.sendMessageDelayed(msg, 3000L);
			}
		});
	}

	/** The services database's open outcome; null means it opened. */
	@Override
	public final void onError(Throwable throwable) {
		if (throwable != null) {
			Log.e(ShowMapActivity.class.getSimpleName(), "Failed to open the services database", throwable);
		}
	}

	public final void resetMap() {
		// This applies the same mode reset that onCreate runs before it handles the intent.
		navigationEngine.resetMode(0, false);
	}

	@Override
	public final void onResultReceived(final ServerRequest request, final int msgType, final Object result) {
		// Only request 73 is handled. Its payload is read as the int mode, paired with the result
		// and passed to the base activity's uiHandler as message 9. A null result sends nothing.
		if (msgType == 73) {
			int mode = ((Integer) request.payload).intValue();
			if (result != null) {
				Message msg = new Message();
				msg.what = 9;
				msg.obj = new ObjectIntPair(result, mode);
				uiHandler.sendMessage(msg);
			}
		}
	}
}
