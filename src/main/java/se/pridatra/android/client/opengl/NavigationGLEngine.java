/*
 * Drives an orthographic OpenGL map that places geographic positions in map pixels (longitude
 * times pixelScale, and a y value from latToMercator) and pans and zooms by moving and scaling
 * mapNode, the parent of the tile, overlay, route and position nodes. The show* and start* entry
 * points reset state, choose a mode and call reloadMap, which works out a scale and centre for
 * that mode and hands them to centerOn. updateFrame then runs each frame: it animates zooms,
 * follows the GPS position, loads tiles after a short delay and starts overlay and route rebuilds.
 * Tiles and traffic data come back through the ResponseListener callbacks and uiHandler messages,
 * and the worker threads and tasks started under updateLock fill the overlay nodes. pixelScale,
 * targetScale, viewX/viewY and focusPoint are the shared view state that all of these paths read
 * and change.
 */
package se.pridatra.android.client.opengl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.android.client.opengl.render.Rotation;
import se.pridatra.android.client.opengl.objects.GroupType;
import se.pridatra.android.client.opengl.objects.LabelObject;
import se.pridatra.android.client.opengl.objects.MapObject;
import se.pridatra.android.client.opengl.objects.Node;
import se.pridatra.android.client.opengl.objects.Quad;
import se.pridatra.android.client.opengl.objects.Renderable;
import se.pridatra.android.client.opengl.objects.RouteObject;
import se.pridatra.android.client.opengl.objects.Spatial;
import se.pridatra.android.client.opengl.objects.TrafficLineContainer;
import se.pridatra.android.client.opengl.objects.TrafficLines;
import se.pridatra.android.client.opengl.resource.GLResources;
import se.pridatra.android.client.util.BitmapMemoryLog;
import se.pridatra.android.client.util.BitmapTile;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.android.client.util.compat.ApiLevel;
import se.pridatra.android.client.widget.MapPopupView;
import se.pridatra.android.hybrid.HybridMap;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.Address;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.Destinations;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;
import se.pridatra.model.MapCache;
import se.pridatra.model.MapTile;
import se.pridatra.model.MapType;
import se.pridatra.model.Place;
import se.pridatra.model.TripReport;
import se.pridatra.model.PlaceList;
import se.pridatra.model.TileRef;
import se.pridatra.route.guide.Route;
import se.pridatra.tiles.TileData;
import se.pridatra.tiles.TrafficHeader;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.palette.api.AppServices;
import se.pridatra.core.model.MapState;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.util.GridPoint;
import se.pridatra.util.Rankable;
import se.pridatra.util.RequestManager;

final public class NavigationGLEngine extends GLEngine implements ResponseListener
{
   /**
    * Static, so every engine instance shares it. showPlaceDetail, searchByName and
    * showDestinations set it, and startRouteTo, startNavigation and startAlternativeRoutes clear
    * it. updateOverlays starts a destinations update only while it is set and a currentRoute
    * exists.
    */
   public static boolean routeActive;

   /**
    * Lower scale bound used by fitScale and nextPowerOfTwo, and by zoomTo in hybrid mode.
    * resetFrameTimer and onResume overwrite it with 10.24 for hybrid maps and 4.96 otherwise, and
    * onResume then takes the map type's minPixPerLon when it finds one.
    */
   private static float minMapScale = 4.96f;

   /**
    * Upper scale bound paired with minMapScale. It is 167772.16 for hybrid maps and 41943
    * otherwise, or the map type's maxPixPerLon after onResume.
    */
   private static float maxMapScale = 41943.0f;

   /**
    * Static ratio computed by setViewSize from the view width. setViewCenter divides by it, and
    * reloadMap and nextPowerOfTwo use 10485.76 / viewScale as the smallest starting target scale.
    */
   public static float viewScale = 250f;

   /**
    * Set by showTraffic and cleared by startNavigation and startAlternativeRoutes. While it is
    * set, setViewSize sends message 4 so that showTraffic runs again with it after a resize.
    */
   TrafficHeader trafficHeader;

   /**
    * Read by reloadMap in mode 1 as the centre without a null check, so showPlace has to set it
    * before reloading.
    */
   private Place selectedPlace;

   /**
    * The currently selected route
    */
   TripReport selectedRoute;

   /**
    * Read by reloadMap in mode 7 for both the scale and the centre without a null check, so that
    * mode needs it set.
    */
   private PlaceList altRouteProvider;

   /**
    * Geographic centre kept between reloads. When it is null, reloadMap picks a centre from the
    * mode. setFocusPoint ignores null or NaN points.
    */
   private GeoPoint focusPoint;

   RouteObject routeLine;

   /**
    * Marker showing the current position
    */
   MapObject myPositionMarker;

   /**
    * Optional extra marker. onResume adds it to myPositionNode, onPause removes it, and
    * setViewCenter moves it to the world position of its location when a move ends.
    */
   MapObject headingMarker;

   /**
    * Set by showIncident, or later by showTraffic through post. reloadMap centres on its first
    * point in mode 5.
    */
   private TrafficMessage selectedIncident;

   /**
    * The traffic request sent by requestTrafficInfo. It is cleared on a traffic error and
    * cancelled in onPause, and isPanning reports whether it is set.
    */
   ServerRequest activeRequest;

   /**
    * Route rebuild thread started by message 10. refreshRouteNode and scheduleRouteRefresh ask it
    * whether its route is still current, and updateFrame starts a new one only after it has died.
    * reloadMap and onPause drop the reference.
    */
   RouteUpdateThread updateThread;

   /**
    * Set while the user pans the map
    */
   boolean panning;

   /**
    * openPopup animates the popup in only while this is set. update clears it when the popup is
    * missing or gone, and so do onMapPopupHidden and the modes that show no popup.
    */
   boolean popupEnabled;

   /**
    * Indicator that signals if current established is hybrid
    */
   boolean hybridMode;

   /**
    * Marks that the view has moved. setViewCenter and update set it. updateViewPosition reapplies
    * the centre when it is set, and updateFrame restarts the tile-load delay when it is set and
    * the previous load has finished.
    */
   boolean positionDirty;

   /**
    * Time of the last traffic info request, in milliseconds
    */
   long lastTrafficRequestTime;

   /**
    * The current scale in pixels per degree of longitude
    */
   float pixelScale;

   /**
    * Horizontal view centre in map pixels, which is longitude times pixelScale. viewY is the
    * latToMercator value at the same scale, kept inside clampVertical's limit.
    */
   float viewX;

   float viewY;

   /**
    * Where the view centre should move next. updateViewPosition copies targetX and targetY into
    * viewX and viewY and reapplies them when they differ.
    */
   float targetX;

   float targetY;

   /**
    * the name of the selected object
    */
   String selectedName;

   RequestTilesTask tileFetcher;

   /**
    * The running TrafficLoader. Message 8 cancels it when it is unfinished before it starts a new
    * one.
    */
   AsyncTask overlayFetcher;

   /**
    * Touch event used when placing the popup. showPopup positions the popup on screen only when
    * this is non-null, which is why showPositionPopup puts a dummy event here for the length of
    * its call.
    */
   MotionEvent touchEvent;

   /**
    * While a pinch is in progress, setViewCenter applies translations at once and updateScaleBar
    * measures the bar with targetScale instead of pixelScale.
    */
   ScaleGestureDetector scaleDetector;

   private GestureDetector gestureDetector;

   /**
    * The destinations of the route being shown.
    */
   public PlaceList currentRoute;

   /**
    * The current navigation leg.
    */
   public Route currentLeg;

   /**
    * Zoom limits in pixels per degree of longitude, used by zoomIn, zoomOut and updateScaleBar.
    * setMapType replaces both with the current map type's maxPixPerLon and minPixPerLon when that
    * type is known.
    */
   public float maxScale = 8388608.0f;

   public float minScale = 2.56f;

   /**
    * Parent of every map layer. setViewCenter translates it and scales it uniformly, so all layers
    * pan and zoom together.
    */
   Node mapNode = new Node("Map Node");

   /**
    * addTile puts tiles here. The old tiles node sits 0.1 lower (set in resetFrameTimer), and
    * setViewCenter re-places its tiles at the current scale.
    */
   Node newTilesNode = new Node(GroupType.NEW_TILES);

   Node oldTilesNode = new Node(GroupType.OLD_TILES);

   Node destinationsNode = new Node(GroupType.DESTINATIONS);

   Node trafficIncidentsNode = new Node(GroupType.TRAFFIC_INCIDENTS);

   Node trafficFlowsNode = new Node(GroupType.TRAFFIC_FLOWS);

   Node routeFlowsNode = new Node(GroupType.ROUTE_FLOWS);

   Node favouritesNode = new Node(GroupType.FAVOURITES);

   Node speedCamerasNode = new Node(GroupType.SPEED_CAMERAS);

   Node routeNode = new Node(GroupType.ROUTE);

   Node routeDestinationsNode = new Node(GroupType.ROUTE_DESTINATIONS);

   Node myPositionNode = new Node(GroupType.MY_POSITION);

   /**
    * Attached to rootNode rather than mapNode, so pans and zooms of the map do not move it.
    * onPause clears it.
    */
   private Node guiNode = new Node("Gui Node");

   /**
    * Guards the check-and-set of the *Updating flags. A second request that finds its flag already
    * set starts nothing, so each flag has to be cleared before the next update of its kind can
    * start.
    */
   Object updateLock = new Object();

   /**
    * Boolean signaling if speed camera update thread is active
    */
   volatile boolean cameraUpdating = false;

   /**
    * Boolean signaling if favourite update thread is active
    */
   volatile boolean favouritesUpdating = false;

   /**
    * Boolean signaling if destinations update thread is active
    */
   volatile boolean destinationsUpdating = false;

   /**
    * Set under updateLock by message 7 before a TrafficUpdateTask starts. While it stays set,
    * later message 7 payloads are dropped.
    */
   volatile boolean tilesUpdating = false;

   /**
    * Starts true. A null tile response (request type 32) clears it, and updateScaleBar sets it
    * again. While it is true, getTilesToLoad empties tileCache, and setViewCenter clears and
    * re-places the overlays when a move ends.
    */
   private boolean redrawAll = true;

   /**
    * Set by refreshRouteNode and scheduleRouteRefresh. updateFrame consumes it once no route
    * thread is alive.
    */
   private boolean pendingRefresh = false;

   /**
    * Indicates whether the favourites are set to be used or not.
    */
   private boolean useFavourites = true;

   /**
    * Indicates whether the speed cameras are set to be used or not.
    */
   private boolean useSpeedCams = true;

   /**
    * Indicates whether traffic information is to be used
    */
   boolean allowTraffic = true;

   /**
    * Set to true if the last touch event was handled by the gesture detector
    */
   private boolean lastTouchDown = false;

   /**
    * Set by the show and start methods that want a route drawn. When it is clear, updateFrame
    * drops a pending refresh without starting a RouteUpdateThread.
    */
   private boolean routeRequested = false;

   /**
    * Set by centerOn once the view has a centre, and cleared by onPause. updateFrame,
    * updateViewPosition, loadTiles and the tile and traffic results do their work only while it is
    * set.
    */
   boolean initialized = false;

   /**
    * When false, setViewCenter applies each translation at once instead of letting updateFrame
    * ease mapNode toward it.
    */
   private boolean smoothCamera = true;

   /**
    * Whether the current position has a known heading
    */
   private boolean headingValid = false;

   /**
    * Indicates whether a zoom animation is in progress.
    */
   boolean animating = false;

   /**
    * Set when the zoom animation also moves the center towards a point
    */
   boolean zoomingToPoint = false;

   /**
    * Current application mode
    */
   int mode = -1;

   /**
    * The time until next overlay refresh, in seconds
    */
   private float refreshTimer = 0f;

   /**
    * Counts down between the follow checks in updateFrame. Each check resets it to 0.5 seconds.
    */
   private float followTimer = 0f;

   /**
    * Set by setViewSize as viewScale times GLEngine.scaleFactor. It stays -1 until the first size
    * is known.
    */
   float scaleFactor = -1.0f;

   /**
    * Target scale in pixels per degree of longitude.
    */
   float targetScale = 8534.0f;

   /**
    * Timer used to delay the loading of tiles.
    */
   private float tileLoadTimer = 0f;

   /**
    * The delta between start and target scales of the zoom animation.
    */
   private float scaleDelta = 0f;

   /**
    * The target scale of the zoom animation.
    */
   private float zoomTargetScale = 1f;

   /**
    * Map-pixel point that the zoom animation moves the centre toward while zoomingToPoint is set.
    */
   float zoomFocusX = 0f;

   float zoomFocusY = 0f;

   /**
    * The amount of time spent animating
    */
   private float zoomElapsed = 0f;

   /**
    * Track which tiles are in use in the map
    */
   Map<String, LabelObject> tileCache = new ConcurrentHashMap<String, LabelObject>();

   /**
    * Hash codes of the data last shown for each overlay
    */
   Map<String, Integer> updateTimestamps = new HashMap<String, Integer>();

   /**
    * List of visible tiles to display
    */
   ArrayList<GridPoint> visibleTiles = new ArrayList<GridPoint>();

   /**
    * Items shown in the popup. showPopup copies each non-null entry into popupAdapter and falls
    * back to a plain map-position Place when none are added.
    */
   ArrayList<Rankable> searchResults = new ArrayList<Rankable>();

   /**
    * addTile appends one key here for each tile it creates.
    */
   ArrayList<String> loadedTileKeys = new ArrayList<String>();

   /**
    * Holder of settings
    */
   UserSettings settings = UserSettings.getInstance();

   /**
    * Set lazily by reloadMap from MapCache.getInstance.
    */
   MapCache mapSource = null;

   /**
    * Created once by reloadMap with this engine as its listener. Later reloads, resetMapState and
    * onPause cancel its requests.
    */
   RequestManager tileManager = null;

   /**
    * Set through setMapPopup. reloadMap, startNavigation, startAlternativeRoutes and the position
    * lookup use it without a null check, so it must be set before they run.
    */
   MapPopupView mapPopup = null;

   /**
    * Used when looking up a place, contains the last result.
    */
   private PlaceList pendingPlace = null;

   /**
    * A rotation of -1.570796 radians about the first axis. resetFrameTimer and updateMyPosition
    * give the position marker the same rotation.
    */
   Rotation baseRotation = new Rotation().set(-1.570796f, 0f, 0f);

   /**
    * Translation that mapNode should reach. setViewCenter computes it, and updateFrame eases
    * mapNode toward it when smoothCamera is on.
    */
   private Vector3 touchOffset = new Vector3();

   /**
    * Shared output vector passed to project and geoToWorld, so no new vector is allocated for each
    * call.
    */
   Vector3 scratchOffset = new Vector3();

   /**
    * Asked to redraw after reloadMap and after message 10 starts a route thread.
    */
   private MapRedrawListener redrawListener = null;

   /**
    * Handles view messages
    */
   @SuppressLint("HandlerLeak")
   Handler uiHandler = new Handler() {
      // Runs on the Looper of the thread that built the engine, because new Handler() binds to the
      // current thread. The engine therefore has to be built on a thread that has one, normally
      // the UI thread.
      @Override
      public void handleMessage(Message msg)
      {
         // Message codes: 4 shows trafficHeader again, 5 lays out a visible popup again, 7 starts
         // a traffic update task, 8 rebuilds the traffic layer and 10 starts a route rebuild. Any
         // other code is ignored.
         switch (msg.what) {
            case 4:
               if (trafficHeader != null) {
                  showTraffic(trafficHeader);
               }
               break;
            // updateViewPosition sends this after each update while the screen has a height, so a
            // visible popup follows the map.
            case 5:
               if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
                  mapPopup.requestLayout();
               }
               break;
            // msg.obj is the one-element TileData array built by onResultReceived. A payload that
            // arrives while a task is running is dropped, not queued.
            case 7:
               synchronized (updateLock) {
                  if (!tilesUpdating) {
                     tilesUpdating = true;
                     new TrafficUpdateTask(NavigationGLEngine.this, (byte) 0).execute((TileData[]) msg.obj);
                  }
               }
               break;
            case 8:
               // A traffic build that is still running is cancelled before a new one starts, so
               // only the latest result fills the map.
               if (overlayFetcher != null
                     && overlayFetcher.getStatus() != AsyncTask.Status.FINISHED
                     && !overlayFetcher.isCancelled()) {
                  overlayFetcher.cancel(true);
               }
               overlayFetcher = new TrafficLoader(NavigationGLEngine.this);
               overlayFetcher.execute(0);
               break;
            // updateFrame sends this when a route refresh is pending. The new thread gets both the
            // loaded scale and the target scale, so it can draw for a zoom that is still in
            // progress.
            case 10:
               updateThread = new RouteUpdateThread(NavigationGLEngine.this, pixelScale, targetScale);
               updateThread.start();
               if (redrawListener != null) {
                  redrawListener.redraw();
               }
               break;
            default:
               break;
         }
      }
   };

   boolean touchHandled = false;

   ArrayAdapter<Rankable> popupAdapter;

   /**
    * The traffic information shown on the map
    */
   TileData trafficRoute;

   /**
    * Creates a new {@link NavigationGLEngine}
    */
   public NavigationGLEngine(final Context context)
   {
      super(context);
      // The map is seen straight down, 2 units wide (the screen GL2Renderer.onSurfaceChanged sets).
      camera.setOrthographic(true);

      // Only light directions are set here: day and dusk share (0, 1, 0) and night uses (0, -1,
      // 0).
      render.setDayLight(new Vector3(0f, 1f, 0f));
      render.setDuskLight(new Vector3(0f, 1f, 0f));
      render.setNightLight(new Vector3(0f, -1f, 0f));
      render.setEnabled(true);

      popupAdapter = new MapPopupAdapter(this, context, R.layout.composite_list_item_map, context);

      // Starts as an empty TileData with the user's two thresholds, so the traffic checks in
      // updateOverlays and requestTrafficUpdate have an object to test.
      trafficRoute = new TileData(settings.getPrimaryThreshold(), settings.getSecondaryThreshold());

      // Builds the scene graph and gesture detectors and picks the scale range, so the nodes exist
      // before any reload.
      resetFrameTimer();
   }

   @Override
   public final void update()
   {
      super.update();

      // Replaced on each update with a new TileData built from the current thresholds, so a
      // changed threshold setting is used by the next traffic check.
      trafficRoute = new TileData(settings.getPrimaryThreshold(), settings.getSecondaryThreshold());

      if (mapPopup == null || mapPopup.getVisibility() == View.GONE) {
         popupEnabled = false;
      }

      // Clears routeNode and flags a rebuild unless the running route thread reports its route as
      // current.
      refreshRouteNode();

      // Posted rather than set directly, so the flag changes on the engine's posted-work queue,
      // where the tile-load code of updateFrame also clears it.
      post(new Runnable() {
         @Override
         public void run()
         {
            positionDirty = true;
         }
      });
   }

   @Override
   public final void resetFrameTimer()
   {
      super.resetFrameTimer();

      // Old tiles sit 0.1 below the new ones, and the route layers sit 0.05 above the map, so
      // layers drawn at the same map position do not share a depth.
      oldTilesNode.setLocalTranslation(0f, -0.1f, 0f);

      rootNode.addChild(mapNode);
      mapNode.addChild(oldTilesNode);
      mapNode.addChild(newTilesNode);
      mapNode.addChild(speedCamerasNode);
      mapNode.addChild(trafficFlowsNode);
      mapNode.addChild(trafficIncidentsNode);
      mapNode.addChild(destinationsNode);
      mapNode.addChild(favouritesNode);
      mapNode.addChild(routeNode);
      mapNode.addChild(routeDestinationsNode);
      mapNode.addChild(routeFlowsNode);
      mapNode.addChild(myPositionNode);
      routeDestinationsNode.setLocalTranslation(0f, 0.05f, 0f);
      routeNode.setLocalTranslation(0f, 0.05f, 0f);
      rootNode.addChild(guiNode);

      // The marker quad is GLEngine.scaleFactor units on each side. lockScale is set on it, and
      // refreshVehicleIcon gives it its first texture.
      myPositionMarker = new MapObject("MyPosition", new Quad(GLEngine.scaleFactor, GLEngine.scaleFactor));
      myPositionMarker.applyTransform(new Rotation().set(-1.570796f, 0f, 0f));
      myPositionMarker.lockScale = true;
      refreshVehicleIcon();

      // One listener serves both the pinch detector and the tap and scroll detector, so both kinds
      // of gesture reach the same engine calls.
      MapGestureListener listener = new MapGestureListener(this);

      scaleDetector = new ScaleGestureDetector(context, listener);
      gestureDetector = new GestureDetector(context, listener);

      boolean useHybridMode = HybridSettings.isEnabled();

      // Following the position is switched off here. setRouteMode(true), which reloadMap's default
      // mode branch calls, switches it on again.
      settings.homeSet = false;
      // A switch between hybrid and normal maps since the last call resets the map state (cancels
      // tile requests and calls onResume) before the new setting is stored.
      if (useHybridMode != hybridMode) {
         resetMapState();
      }

      hybridMode = useHybridMode;
      if (hybridMode) {
         if (!HybridMap.getInstance().isMapReady()) {
            AppServices.logger.log("Hybrid database not ready");
         }
         else {
            AppServices.logger.log("Hybrid database already launched");
         }

         minMapScale = 10.24f;
         maxMapScale = 167772.16f;
      }
      else {
         AppServices.logger.log("Won't use hybrid solution");

         minMapScale = 4.96f;
         maxMapScale = 41943.0f;
      }

      AppServices.logger.log("Navigation GL Engine initialized");
   }

   public final void reloadMap()
   {
      int yOff = 0;
      // Does nothing while screenHeight is negative. Everything below assumes a view size is
      // known.
      if (screenHeight >= 0) {
         if (mapSource == null) {
            mapSource = MapCache.getInstance();
         }

         if (tileManager == null) {
            tileManager = new RequestManager(mapSource, this);
         }
         else {
            // A reload cancels the tile requests still open for the previous view before new ones
            // are made.
            tileManager.cancel();
         }

         ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
               mapPopup.setVisibility(View.GONE);
               popupAdapter.clear();
            }
         });

         // resetState sets pixelScale to 0 and focusPoint to null, so a reload after any show or
         // start method works out both again from the mode. A plain reload keeps the current
         // centre and scale.
         boolean noCenter = focusPoint == null;
         boolean noScale = pixelScale < 0.0005f;

         setMapType(settings.recentLimit);
         hybridMode = HybridSettings.isEnabled();

         if (noScale) {
            if (AppConfig.logMap) {
               Log.d("NavigationGLEngine", "Settings MapScale: " + settings.homeZ);
            }
            // homeZ holds pixelScale times 100 as an int. 65536 (there is a GPS signal) gives a
            // pixelScale of 655.36, and 1024 gives 10.24.
            if (settings.homeZ == 0) {
               if (Core.getInstance().events.hasSignal()) {
                  settings.homeZ = 65536;
               }
               else {
                  settings.homeZ = 1024;
               }
            }

            pixelScale = settings.homeZ / 100f;
            // The target scale is at least 10485.76 / viewScale, so the first view is never
            // zoomed out further than that.
            targetScale = Math.max(10485.76f / viewScale, pixelScale);

            // Modes come from the entry points: 1 showPlace, 2 showDestinations, 3 startNavigation
            // or showTraffic, 5 showIncident, 6 startRouteTo, 9 showRoute, 10 showPlaceDetail or
            // searchByName, 11 startAlternativeRoutes. Mode 7 reads altRouteProvider. Each case
            // fits the bounds scale to a power-of-two multiple with fitScale.
            switch (mode) {
               case 1:
                  pixelScale = fitScale(10485.76f);
                  break;
               case 2:
                  if (currentRoute != null && currentRoute.computeBounds() != null) {
                     pixelScale = fitScale(currentRoute.computeBounds().getScale(screenWidth, screenHeight, 1.2f,
                           22700f));
                  }
                  break;
               case 3:
                  // Reads the navigator's route without a null check, so mode 3 needs a route
                  // loaded. Mode 11 below has the same rule.
                  pixelScale = fitScale(Core.getInstance().navigator.getRoute()
                        .getBoundingBox(Core.getInstance().navigator.getRouteIndex())
                        .getScale(screenWidth, screenHeight, 1.25f, 22700f));
                  break;
               case 5:
                  pixelScale = fitScale(10485.76f);
                  break;
               case 6:
                  if (trafficRoute != null && trafficRoute.toBounds() != null) {
                     pixelScale = fitScale(trafficRoute.toBounds().getScale(screenWidth, screenHeight, 1.2f,
                           22700f));
                  }
                  break;
               case 7:
                  pixelScale = fitScale(altRouteProvider.computeBounds().getScale(screenWidth, screenHeight, 1.25f,
                        22700f));
                  break;
               case 9:
                  pixelScale = fitScale(selectedRoute.pointList.getScale(screenWidth, screenHeight, 1.25f,
                        22700f));
                  break;
               case 10: {
                  PlaceList place = this.pendingPlace;
                  if (place != null && place.computeBounds() != null) {
                     pixelScale = fitScale(place.computeBounds().getScale(screenWidth, screenHeight, 1.2f, 22700f));
                  }
                  break;
               }
               case 11: {
                  BoundingBox bounds = Core.getInstance().navigator.getRoute()
                        .getBoundingBox(Core.getInstance().navigator.getRouteIndex());
                  int altRoutesTextHeight = context.getResources()
                        .getDimensionPixelSize(R.dimen.alternative_routes_bottom_view_height);
                  float s = bounds.getScale(screenWidth, screenHeight - altRoutesTextHeight, 1.25f, 22700f);
                  pixelScale = fitScale(s);
                  targetScale = s;
                  break;
               }
               default:
                  break;
            }
         }

         GeoPoint defCenter;
         if (noCenter) {
            switch (mode) {
               case 1:
                  defCenter = selectedPlace.position;
                  break;
               case 2:
                  if (currentRoute != null && currentRoute.computeBounds() != null) {
                     defCenter = currentRoute.computeBounds().getCenter();
                     break;
                  }
                  defCenter = Core.getInstance().events.getLastPosition();
                  break;
               case 3:
               case 11: {
                  BoundingBox bounds = Core.getInstance().navigator.getRoute()
                        .getBoundingBox(Core.getInstance().navigator.getRouteIndex());
                  if (focusPoint == null) {
                     defCenter = bounds.getCenter();
                     break;
                  }
                  defCenter = focusPoint;
                  break;
               }
               case 5:
                  defCenter = selectedIncident.getFirstPoint();
                  break;
               case 6:
                  if (trafficRoute != null && trafficRoute.toBounds() != null) {
                     defCenter = trafficRoute.toBounds().getCenter();
                     break;
                  }
                  defCenter = Core.getInstance().events.getLastPosition();
                  break;
               case 7:
                  defCenter = altRouteProvider.computeBounds().getCenter();
                  break;
               case 9: {
                  BoundingBox bounds = selectedRoute.pointList;
                  defCenter = selectedRoute.startPoint;
                  break;
               }
               case 10: {
                  PlaceList place = this.pendingPlace;
                  if (place != null && place.computeBounds() != null) {
                     defCenter = place.computeBounds().getCenter();
                     break;
                  }
                  defCenter = null;
                  break;
               }
               // Unknown modes, including the initial -1 and the 0 set by resetMode, switch
               // following on and centre on the last known position.
               default:
                  setRouteMode(true);
                  defCenter = Core.getInstance().events.getLastPosition();
                  break;
            }
         }
         else {
            defCenter = null;
         }

         // A null centre leaves focusPoint as it was. In mode 10 with an empty result that is
         // still null, and centerOn then does nothing.
         if (defCenter != null) {
            focusPoint = defCenter;
         }

         // Mode 11 moves the centre by a third of the bottom view height. A height of 300 px gives
         // an offset of -100, which moves the content up on screen.
         int offset = mode == 11
               ? -(context.getResources().getDimensionPixelOffset(R.dimen.alternative_routes_bottom_view_height) / 3)
               : yOff;
         centerOn(focusPoint, pixelScale, offset);

         // Outside mode 11 the target becomes the fitted scale, so no zoom animation is left
         // running after a reload.
         if (mode != 11) {
            targetScale = pixelScale;
         }

         if (focusPoint != null) {
            updateScaleBar();
         }

         // Dropping the thread reference makes refreshRouteNode clear routeNode and mark a
         // rebuild, which updateFrame then starts.
         updateThread = null;

         refreshRouteNode();
         if (redrawListener != null) {
            redrawListener.redraw();
         }
      }
   }

   @Override
   public final void setViewSize(int width, int height)
   {
      super.setViewSize(width, height);

      // viewScale is the ratio of view width to world screen width, and scaleFactor scales it
      // by the tile size.
      viewScale = 1f / (CameraView.screenWidth / width);
      // scaleFactor multiplies viewScale by the tile-size factor from GLEngine, so both change
      // together with the view width.
      scaleFactor = viewScale * GLEngine.scaleFactor;
      if (trafficHeader != null) {
         uiHandler.sendEmptyMessage(4);
      }
      // Each resize reloads the map, so the fitted scale and the tile window follow the new size.
      reloadMap();
   }

   @Override
   public final void updateFrame(float deltaTime)
   {
      boolean valid = true;
      super.updateFrame(deltaTime);

      if (initialized) {
         // Every 10 seconds of frame time the focus point is refreshed from the view centre and
         // the overlays are checked for changed data.
         if (refreshTimer <= 0f) {
            setFocusPoint(getCenter());
            updateOverlays();
            refreshTimer = 10f;
         }
         else {
            refreshTimer -= deltaTime;
         }

         // Locked on the node itself, so worker threads that fill it do not change it during this
         // walk.
         synchronized (trafficIncidentsNode) {
            int childCount = trafficIncidentsNode.getChildCount();
            if (childCount > 0) {
               // Budget of type-11 objects shown on screen: 5 below a pixelScale of 2650 and 10
               // above it. Type-11 objects after the budget is used up are not touched and keep
               // their previous visibility.
               int allowedTextures = pixelScale < 2650f ? 5 : 10;
               for (int i = 0; i < childCount; i++) {
                  Renderable element = (Renderable) trafficIncidentsNode.getChildAt(i);
                  if (element instanceof TrafficLines) {
                     ((TrafficLines) element).update(deltaTime);
                  }
                  else if (element instanceof TrafficLineContainer) {
                     ((TrafficLineContainer) element).update(deltaTime);
                  }
                  else if (element instanceof MapObject) {
                     MapObject map = (MapObject) element;
                     if (map.getType() == 11 && allowedTextures > 0) {
                        map.setVisible(false);
                        // project writes the screen position of the object into scratchOffset. Any
                        // position outside 0..screenWidth or 0..screenHeight hides the object
                        // without using the budget.
                        project(map.getWorldTranslation(), scratchOffset);
                        if (scratchOffset.x > screenWidth
                              || scratchOffset.y > screenHeight
                              || scratchOffset.x < 0f
                              || scratchOffset.y < 0f) {
                           map.setVisible(false);
                        }
                        else {
                           map.setVisible(true);
                           allowedTextures--;
                        }
                     }
                  }
               }
            }
         }

         // Same visibility budget as for the incidents above, counted separately for the flow
         // layer.
         synchronized (trafficFlowsNode) {
            int childCount = trafficFlowsNode.getChildCount();
            if (childCount > 0) {
               int allowedTextures = pixelScale < 2650f ? 5 : 10;
               for (int i = 0; i < childCount; i++) {
                  Renderable element = (Renderable) trafficFlowsNode.getChildAt(i);
                  if (element instanceof TrafficLines) {
                     ((TrafficLines) element).update(deltaTime);
                  }
                  else if (element instanceof TrafficLineContainer) {
                     ((TrafficLineContainer) element).update(deltaTime);
                  }
                  else if (element instanceof MapObject) {
                     MapObject map = (MapObject) element;
                     if (map.getType() == 11 && allowedTextures > 0) {
                        map.setVisible(false);
                        project(map.getWorldTranslation(), scratchOffset);
                        if (scratchOffset.x > screenWidth
                              || scratchOffset.y > screenHeight
                              || scratchOffset.x < 0f
                              || scratchOffset.y < 0f) {
                           map.setVisible(false);
                        }
                        else {
                           map.setVisible(true);
                           allowedTextures--;
                        }
                     }
                  }
               }
            }
         }

         // Handle zoom animation
         if (animating) {
            // Each frame moves targetScale by the remaining gap times elapsed/0.25. From 100 to
            // 200 with 0.05 s frames: elapsed 0.05 adds 20 (120), then elapsed 0.1 adds 0.4 × 80 =
            // 32 (152). At 0.25 s the fraction is 1 and the target is reached.
            zoomElapsed += deltaTime;
            if (zoomElapsed >= 0.25f) {
               zoomElapsed = 0.25f;
               animating = false;
               zoomingToPoint = false;
            }

            float dif = (zoomTargetScale - targetScale) * (zoomElapsed / 0.25f);
            targetScale += dif;

            if (zoomingToPoint) {
               // scaleProgress is the share of the full scale change made this frame, and
               // normalFactor turns the offset to the focus into map pixels at the loaded
               // pixelScale.
               float normalFactor = pixelScale / targetScale;
               float scaleProgress = dif / scaleDelta;
               float dx = (zoomFocusX - viewX) * scaleProgress;
               float dy = scaleProgress * (zoomFocusY - viewY);
               targetX = viewX + dx * normalFactor;
               targetY = clampVertical(dy * normalFactor + viewY);
               viewX = targetX;
               viewY = targetY;

               // Moving toward the focus point stops once the centre is within 1 map pixel of it
               // on both axes.
               zoomingToPoint = Math.abs(zoomFocusX - viewX) > 1f || Math.abs(zoomFocusY - viewY) > 1f;
            }

            // On the last step the target is set exactly and the scale bar is rebuilt, which also
            // refits pixelScale. Mid-animation only the view centre is reapplied.
            if (!animating) {
               targetScale = zoomTargetScale;
               updateScaleBar();
            }
            else {
               setViewCenter(viewX, viewY, true);
            }
         }
         else if (smoothCamera && !scaleDetector.isInProgress()
               && touchOffset.distanceTo(mapNode.getLocalTranslation()) > 0.01f) {
            // Move the map smoothly towards the requested translation
            mapNode.setLocalTranslation(Vector3.lerp(mapNode.getLocalTranslation(), touchOffset, 0.5f));
         }

         // Update my position node
         GpsFix navigation = getNavigationState();
         // A position exists only when there is a GPS signal or the mode is 3 or 6.
         if (navigation != null) {
            GpsFix current = Core.getInstance().events.getLastPosition();
            // The heading counts as invalid only when there is no navigation leg and the last fix
            // is invalid. A change in either direction swaps the position icon.
            if (currentLeg == null && !current.isValid()) {
               valid = false;
            }
            if (headingValid != valid) {
               headingValid = valid;
               refreshVehicleIcon();
            }

            // At most every 0.5 s, and never during a zoom animation, the map recentres on the
            // position while following is on and either the speed is above 3 or the distance from
            // focusPoint is above 10.
            if (followTimer <= 0f && !animating) {
               if (settings.homeSet && (navigation.speed > 3f || navigation.distanceTo(focusPoint) > 10f)) {
                  centerOn(current, pixelScale, 0);
                  setViewCenter(viewX, viewY, false);
               }
               followTimer = 0.5f;
            }
            else {
               followTimer -= deltaTime;
            }
            updateMyPosition();
         }

         // Update map tiles
         if (tileLoadTimer < 0.5f && tileLoadTimer > -1f) {
            // tileLoadTimer works as a small state machine. From 0 it counts up. At 0.5 the tiles
            // load and it parks at -1, which the first test excludes. A dirty position then
            // restarts it at 0, so tiles load 0.5 s after a change to the view.
            tileLoadTimer += deltaTime;
         }
         else if (tileLoadTimer > -1f) {
            // visibleTiles is passed only to be non-null. loadTiles rebuilds the tile set itself
            // through getTilesToLoad.
            loadTiles(visibleTiles);
            post(new Runnable() {
               @Override
               public void run()
               {
                  positionDirty = false;
               }
            });
            tileLoadTimer = -1f;
         }
         else if (positionDirty) {
            // A cycle that asked for no tiles gets no answer: a change of the view starts the next.
            tileLoadTimer = 0f;
         }

         // A pending route refresh waits until no route thread is alive.
         if (pendingRefresh && (updateThread == null || !updateThread.isAlive())) {
            pendingRefresh = false;
            if (!routeRequested) {
               // Returning here also skips the memory logging below for this frame.
               return;
            }
            uiHandler.sendEmptyMessage(10);
         }

         if (AppConfig.logMemory) {
            BitmapMemoryLog.logMemory(getClass(), animator);
         }
      }
   }

   public final void updateViewPosition()
   {
      // The position is followed only with a GPS signal, following switched on (homeSet) and no
      // pan in progress.
      boolean canUseGps = Core.getInstance().events.hasSignal();

      if (initialized) {
         // Follow the current position if set to use GPS
         if (canUseGps && settings.homeSet && !panning) {
            GpsFix currentFix = Core.getInstance().events.getLastPosition();

            targetX = currentFix.longitude * pixelScale;
            targetY = latToMercator(currentFix.latitude, pixelScale);
         }

         // Unchanged coordinates are reapplied only when positionDirty is set, so an idle view
         // does not call setViewCenter on every update.
         if (viewX != targetX || viewY != targetY || positionDirty) {
            viewX = targetX;
            viewY = targetY;
            positionDirty = false;
            setViewCenter(viewX, viewY, false);
         }

         GeoPoint referencePoint = getCenter();
         // Past the date line the centre is wrapped by 360 degrees. A longitude of 181 becomes
         // -179, and the view is recentred there with the move marked as ended.
         if (Math.abs(referencePoint.longitude) > 180f) {
            // Wrap around when the date line is passed
            if (referencePoint.longitude > 180f) {
               referencePoint.longitude -= 360f;
            }
            else {
               referencePoint.longitude += 360f;
            }
            setFocusPoint(referencePoint);
            centerOn(referencePoint, pixelScale, 0);
            setViewCenter(viewX, viewY, true);
            AppServices.logger.log("passed datum line");
         }
         else {
            // In modes 3 and 11 the shown destinations follow the current leg's navigation list.
            if ((mode == 3 || mode == 11) && currentLeg != null) {
               currentRoute = currentLeg.navigation;
            }

            if (screenHeight > 0) {
               uiHandler.sendEmptyMessage(5);
            }
         }
      }
   }

   /**
    * Starts updates of favourites, speed cameras, traffic and destinations
    * when their data has changed.
    */
   private boolean updateOverlays()
   {
      // Favourites are shown when enabled, a store exists and either speed alerts are on or the
      // mode is 10, and the store's hash differs from the one kept under "Favourites". A missing
      // key always starts an update.
      if (useFavourites && FavouritesManager.getStore() != null && (settings.speedAlerts || mode == 10)
            && (updateTimestamps.get("Favourites") == null
            || updateTimestamps.get("Favourites").intValue() != FavouritesManager.getStore().hashCode())) {
         showFavourites();
      }
      else if ((!settings.speedAlerts || !useFavourites) && mode != 10) {
         // With speed alerts or favourites off, and outside mode 10, the favourites layer is
         // emptied.
         favouritesNode.clearChildren();
      }

      updateSpeedCameras();

      // Traffic is rebuilt when turn instructions are on and the hash of trafficRoute differs from
      // the one kept under "Traffic".
      if (settings.hasTurnInstructions && trafficRoute != null && updateTimestamps != null
            && (updateTimestamps.get("Traffic") == null
            || updateTimestamps.get("Traffic").intValue() != trafficRoute.hashCode())) {
         requestTrafficUpdate();
      }

      if (currentRoute != null && routeActive
            && (updateTimestamps.get("Destinations") == null
            || updateTimestamps.get("Destinations").intValue() != currentRoute.hashCode())) {
         synchronized (updateLock) {
            if (!destinationsUpdating) {
               destinationsUpdating = true;
               // The route list is read into a local before the thread starts, so the thread works
               // on the list that was current at this moment.
               final PlaceList dests = currentRoute;
               new DestinationUpdateThread(this, "DestinationUpdateThread", dests).start();
            }
         }
      }

      // Always returns false.
      return false;
   }

   public final void showFavourites()
   {
      synchronized (updateLock) {
         if (!favouritesUpdating) {
            favouritesUpdating = true;
            // The thread gets the store as it is when the update starts.
            final Destinations favList = FavouritesManager.getStore();
            new FavouritesUpdateThread(this, "FavouritesUpdateThread", favList).start();
         }
      }
   }

   private void updateSpeedCameras()
   {
      // Speed cameras show only above a pixelScale of 40.96. Below that the layer is cleared and
      // its hash is dropped, so zooming back in rebuilds it.
      boolean visible = pixelScale > 40.96f;
      Integer lastUpdate = updateTimestamps.get("SpeedCams");
      final PlaceList speedTraps = Core.getInstance().serverLink.cameraSource;
      boolean newCams = useSpeedCams && speedTraps != null && settings.isSpeedAlertsEnabled() && visible
            && (lastUpdate == null || lastUpdate.intValue() != speedTraps.hashCode());

      if (newCams) {
         synchronized (updateLock) {
            if (!cameraUpdating) {
               cameraUpdating = true;
               new CameraUpdateThread(this, "CameraUpdateThread", speedTraps).start();
            }
         }
      }
      else if (!settings.isSpeedAlertsEnabled() || !visible) {
         // Removing the "SpeedCams" hash makes the next visible check start a new update even when
         // the data is unchanged.
         speedCamerasNode.clearChildren();
         updateTimestamps.remove("SpeedCams");
      }
   }

   final void requestTrafficUpdate()
   {
      // The traffic layer is built through message 8 on the handler's thread, and only while some
      // TileData exists.
      if (trafficRoute != null) {
         uiHandler.sendEmptyMessage(8);
      }
   }

   public final void refreshRouteNode()
   {
      // A route thread whose route is still current is left alone. Otherwise routeNode is emptied
      // at once and updateFrame starts a rebuild.
      if (updateThread != null && updateThread.isRouteCurrent()) {
         return;
      }
      pendingRefresh = true;
      routeNode.clearChildren();
   }

   public final void scheduleRouteRefresh()
   {
      // Unlike refreshRouteNode this keeps the drawn route on screen until the rebuild replaces
      // it.
      if (updateThread == null || !updateThread.isRouteCurrent()) {
         pendingRefresh = true;
      }
   }

   /**
    * Fills {@code visibleTiles} with all tiles around the current view and
    * returns those that are not loaded at the current scale.
    *
    * @param tileSize size of a tile in pixels, 0 requests no tiles
    * @return the tiles to load, or null if tileSize is 0
    */
   private Vector<GridPoint> getTilesToLoad(int tileSize)
   {
      Vector<GridPoint> newTiles;
      if (tileSize == 0) {
         if (AppConfig.logMap) {
            Log.i("NavigationGLEngine", "tileSize = 0, no tiles requested");
         }
         newTiles = null;
      }
      else {
         newTiles = new Vector<GridPoint>();
         // The tile window reaches screen size / 1.5 on each side of the centre, or screen size /
         // 2 for hybrid maps. With width 1080, viewX 5000 and 256-px tiles: x runs from 4280 to
         // 5720, which gives tile columns 16 to 22.
         float allowedNumberOfTiles;
         if (hybridMode) {
            allowedNumberOfTiles = 2f;
         }
         else {
            allowedNumberOfTiles = 1.5f;
         }
         int minTileX = (int) (viewX - screenWidth / allowedNumberOfTiles);
         int maxTileX = (int) (viewX + screenWidth / allowedNumberOfTiles);
         int minTileY = (int) (viewY - screenHeight / allowedNumberOfTiles);
         int maxTileY = (int) (screenHeight / allowedNumberOfTiles + viewY);

         // toTileIndex rounds down for negative positions too, so tiles left of or above the
         // origin get their own indices.
         int left = toTileIndex(minTileX, tileSize);
         int right = toTileIndex(maxTileX, tileSize);
         int top = toTileIndex(minTileY, tileSize);
         int bottom = toTileIndex(maxTileY, tileSize);

         synchronized (visibleTiles) {
            visibleTiles.clear();

            // With redrawAll set the cache is emptied, so every visible tile is requested again.
            if (redrawAll) {
               tileCache.clear();
            }

            for (int x = left; x <= right; x++) {
               for (int y = top; y <= bottom; y++) {
                  GridPoint point = new GridPoint(x, y);

                  point.setWeight(pixelScale);

                  // Points are compared by their string form, which keeps one entry per tile
                  // index.
                  boolean duplicate = false;
                  for (GridPoint t : visibleTiles) {
                     if (t.toString().equals(point.toString())) {
                        duplicate = true;
                        break;
                     }
                  }

                  if (!duplicate) {
                     visibleTiles.add(point);
                     LabelObject me = tileCache.get(BitmapTile.keyOf(point));
                     // A cached tile drawn at exactly the current pixelScale is kept. Any other
                     // scale, or no cache entry, puts the point in the load list.
                     if (me != null && me.getScale() == pixelScale) {
                        continue;
                     }
                     newTiles.addElement(point);
                  }
               }
            }
         }
         if (AppConfig.logMap) {
            Log.d("NavigationGLEngine", "Tilesap: Tiles to keep and load: " + visibleTiles.size() + " new: "
                  + newTiles.size() + " in map: " + tileCache.size() + " pixPerLon " + pixelScale);
         }
      }
      return newTiles;
   }

   private void updateMyPosition()
   {
      GpsFix me = getNavigationState();
      if (me != null) {
         GpsFix current = Core.getInstance().events.getLastPosition();
         // -1 is used as the heading angle when there is no leg and the fix is invalid. Otherwise
         // the fix's angleDelta is used.
         int angle = (currentLeg == null && !current.isValid()) ? -1 : current.angleDelta;

         // While mapNode is still easing toward its target, the marker eases too, halving its
         // distance each call. Otherwise it jumps to the position, 0.2 above the map.
         if (smoothCamera && touchOffset.distanceTo(mapNode.getLocalTranslation()) > 0.01f) {
            myPositionMarker.setLocalTranslation(Vector3.lerp(myPositionMarker.getLocalTranslation(),
                  geoToWorld(me, scratchOffset).translate(0f, 0.2f, 0f), 0.5f));
         }
         else {
            myPositionMarker.setLocalTranslation(geoToWorld(me, scratchOffset).translate(0f, 0.2f, 0f));
         }

         // A stationary navigator resets the marker to the flat base rotation and doubles its
         // size. When moving, it turns halfway toward the heading, converted from degrees to
         // radians and offset by -π/2.
         if (Core.getInstance().navigator != null && Core.getInstance().navigator.isStationary()) {
            myPositionMarker.applyTransform(new Rotation().set(-1.570796f, 0f, 0f));
            myPositionMarker.setUniformScale(2f);
         }
         else {
            myPositionMarker.getLocalMatrix().interpolateTo(
                  new Rotation().set(-1.570796f, angle * 0.017453292f - 1.570796f, 0f), 0.5f);
         }

         // The marker is added once and found again by its name on later calls.
         if (myPositionNode.getChildByName("MyPosition") == null) {
            myPositionNode.addChild(myPositionMarker);
         }
      }
   }

   /**
    * @see ResponseListener#onRequestError(ServerRequest, int, byte, Object)
    */
   @Override
   public final void onRequestError(ServerRequest request, int requestType, byte failureCode, Object message)
   {
      // Traffic failures (10) clear activeRequest so isPanning turns false. The one-minute limit
      // in requestTrafficInfo still applies. Lookup failures (22) are only logged, and every other
      // type goes to the core callback.
      switch (requestType) {
         case 10:
            activeRequest = null;
            Log.d("NavigationGLEngine", "Request failed - TrafficInfo");
            break;
         case 22:
            Log.d("NavigationGLEngine", "Request failed - Position Look Up");
            break;
         default:
            Core.getInstance().sendToCallback(failureCode, message);
            break;
      }
   }

   /**
    * @see ResponseListener#onResultReceived(ServerRequest, int, Object)
    */
   @Override
   public final void onResultReceived(ServerRequest request, int requestType, Object payload)
   {
      // Results that arrive while not initialized, for example after onPause, are dropped.
      if (!initialized) {
         Log.d("NavigationGLEngine", "Receiving data while not initialized, skipping!");
      }
      else if (requestType == 32) {
         // A null map response clears the selected name, restarts the tile-load delay and turns
         // off redrawAll.
         if (payload == null) {
            selectedName = null;
            tileLoadTimer = 0f;
            redrawAll = false;
         }
         else if (payload instanceof Object[]) {
            // Map information from the initial request
            Object[] parameters = (Object[]) payload;

            // The initial response array holds the map type, the follow flag, the server version,
            // a status, a title, an info text and, at index 9, the list of map types.
            int mapType = ((Integer) parameters[0]).intValue();
            boolean keepFollowing = ((Boolean) parameters[1]).booleanValue();
            String serverVersion = (String) parameters[2];

            ((BaseActivity) context).setServerVersion(serverVersion);
            int status = ((Integer) parameters[3]).intValue();
            String title = (String) parameters[4];
            String infoTxt = (String) parameters[5];
            MapType[] types = (MapType[]) parameters[9];
            settings.countryList = types;

            // The server can switch following off: when keepFollowing is false, following stops.
            if (settings.homeSet && !keepFollowing) {
               settings.homeSet = false;
               setRouteMode(false);
            }

            // The map types are stored first, so setMapType can find the new type's scale limits.
            setMapType(mapType);

            if (infoTxt != null) {
               // Status -1 or 0 shows the info text as an error dialog. Any other status shows it
               // as a plain message.
               switch (status) {
                  case -1:
                  case 0:
                     ((BaseActivity) context).showErrorDialog(title, infoTxt, -1);
                     break;
                  default:
                     ((BaseActivity) context).showMessage(infoTxt);
                     break;
               }
            }
         }
         else if (payload instanceof TileRef
               && Math.floor(((TileRef) payload).getScale()) == Math.floor(pixelScale)) {
            // Only tiles for the current scale are used
            MapTile newTile = ((TileRef) payload).getTile();
            if (newTile != null) {
               // sortKey is stamped with the arrival time.
               newTile.sortKey = System.currentTimeMillis();

               GeoPoint point = getCenter();
               // An origin more than one degree away from the view centre on either axis has both
               // origin values multiplied by ten.
               if (newTile.latOrigin > point.latitude + 1f || newTile.latOrigin < point.latitude - 1f
                     || newTile.lonOrigin > point.longitude + 1f || newTile.lonOrigin < point.longitude - 1f) {
                  newTile.latOrigin *= 10f;
                  newTile.lonOrigin *= 10f;
               }

               // A tile whose height differs from the map type's tile size clears the map cache.
               MapType tempInfo = findMapInfo(settings.recentLimit);
               if (tempInfo != null && newTile.getTileHeight() != tempInfo.tileSize && mapSource != null) {
                  MapCache.clearMatching(null, null);
               }

               // The tile's own scale is adopted when the requested scale matched pixelScale
               // exactly, and homeZ is stored as pixelScale times 100.
               if (newTile.pixelsPerDegree != pixelScale
                     && (pixelScale == ((TileRef) payload).getScale() || !initialized)) {
                  pixelScale = newTile.pixelsPerDegree;
                  settings.homeZ = (int) (pixelScale * 100f);
                  positionDirty = true;
               }

               // addTile keeps only the first tile for each key. A duplicate is released.
               addTile((BitmapTile) newTile);
            }
         }
      }
      else if (requestType == 10) {
         if (AppConfig.logTraffic) {
            Log.d("NavigationGLEngine", "Request traffic to be loaded");
         }

         // Element 1 of the traffic result array holds the tile data. It is passed to the UI
         // thread by message 7, which keeps it as trafficRoute when made at the current scale and
         // then builds the traffic layer from it (message 8).
         TileData tiles = (TileData) ((Object[]) payload)[1];

         // The message moves the TileData to the handler's thread, where message 7 processes it.
         Message msg = new Message();
         msg.what = 7;
         msg.obj = new TileData[]{tiles};
         uiHandler.sendMessage(msg);
      }
      else if (requestType == 22) {
         // Name of a looked up position
         Object[] parameters = (Object[]) payload;
         Address address = (Address) parameters[0];
         GeoPoint newMapPosition = (GeoPoint) parameters[1];

         // The address label depends on the zoom level (pixelScale).
         String name = address.getLabelForZoom(pixelScale);

         // Category 10 matches the categories that openPopup sends for lookup and
         // updatePopupAddress fills in.
         final Place place = new Place((byte) 10, name, address, newMapPosition);

         // The popup is updated on the UI thread, and only while it is visible.
         if (mapPopup.getVisibility() == View.VISIBLE) {
            ((Activity) context).runOnUiThread(new Runnable() {
               @Override
               public void run()
               {
                  updatePopupAddress(place);
               }
            });
         }

         if (FavouritesManager.getStore().containsPosition(place.position)) {
            String label = place.getDisplayText();
            String currentPos = context.getString(R.string.GENERAL_CURRENT_APPROXIMATE_POSITION);
            if (label == null || "".equals(label)) {
               label = currentPos;
            }

            // A saved favourite at this position that still carries the temporary current-position
            // name is renamed to the looked-up label (or keeps that string when the label is
            // empty), given the address and saved. An IOException is only printed, and the store
            // is marked changed either way.
            Place currentPosition = FavouritesManager.getStore().lastMatching(place.position);
            if (currentPosition != null && currentPosition.getName().equals(currentPos)) {
               // Replace the temporary name
               currentPosition.setName(label);
               currentPosition.contactInfo = address;
               try {
                  FavouritesManager.getStore().save();
               }
               catch (IOException e) {
                  e.printStackTrace();
               }
               FavouritesManager.getStore().setChanged(true);
            }
         }
      }
   }

   public final void setRouteMode(final boolean mode)
   {
      // homeSet is the follow flag. Switching it on also recentres on the last known position at
      // the current scale.
      settings.homeSet = mode;
      if (mode) {
         centerOn(Core.getInstance().events.getLastPosition(), pixelScale, 0);
         setViewCenter(viewX, viewY, false);
      }
      ((Activity) context).runOnUiThread(new Runnable() {
         @Override
         public void run()
         {
         }
      });
   }

   private void setMapType(int type)
   {
      // A new map type is stored, the map state is reset, the screen is resumed and the settings
      // are saved. The same type only refreshes the scale limits below.
      if (settings.recentLimit != type) {
         settings.recentLimit = type;
         resetMapState();
         onResume(false);
         settings.scheduleSave();
      }

      MapType tempInfo = findMapInfo(settings.recentLimit);
      // Without map type info, for example before the first server response, maxScale and minScale
      // keep their previous values.
      if (tempInfo != null) {
         maxScale = tempInfo.maxPixPerLon;
         minScale = tempInfo.minPixPerLon;
      }
   }

   private MapType findMapInfo(int type)
   {
      // Linear search of the map types from the last server response. It returns null while that
      // list is null or has no entry of this type.
      MapType[] list = settings.countryList;
      if (list != null) {
         for (int i = 0; i < list.length; i++) {
            if (list[i].type == type) {
               return list[i];
            }
         }
      }
      return null;
   }

   private void resetMapState()
   {
      // Cancels open tile requests and then runs onResume, which reloads the map and the overlays.
      if (tileManager != null) {
         tileManager.cancel();
      }

      onResume(false);
   }

   public final boolean isInitialized()
   {
      return initialized;
   }

   private static int toTileIndex(int tilePosition, int tileSize)
   {
      // Rounds down instead of toward zero. With 256-px tiles, positions 0..255 give index 0, and
      // -1 becomes -256, which gives -1 instead of 0.
      if (tilePosition < 0) {
         tilePosition -= tileSize - 1;
      }

      return tilePosition / tileSize;
   }

   final void zoomTo(float scale, int yOff)
   {
      // Changes below 5 percent do not rescale; they only request a traffic update. Hybrid mode
      // clamps the scale to its own range first.
      if (scaleDifferencePercent(pixelScale, scale) > 5) {
         if (hybridMode) {
            if (scale < minMapScale) {
               scale = minMapScale;
            }
            else if (scale > maxMapScale) {
               scale = maxMapScale;
            }
         }

         // Zooming while panning switches following off.
         if (panning) {
            setRouteMode(false);
         }

         settings.homeZ = (int) (100f * scale);
         centerOn(getCenter(), scale, yOff);
      }
      else {
         requestTrafficUpdate();
      }
   }

   private void centerOn(GeoPoint point, float pixelScaleFactor, int yOff)
   {
      // A null point or a NaN coordinate leaves everything unchanged, including initialized.
      if (point != null && !Float.isNaN(point.latitude) && !Float.isNaN(point.longitude)) {
         // The centre and scale are saved to the settings, so onPause and the next start can
         // restore them.
         settings.homeZ = (int) (100f * pixelScaleFactor);
         settings.homeX = point.getLatitudeMicro();
         settings.homeY = point.getLongitudeMicro();

         if (pixelScale != pixelScaleFactor) {
            pixelScale = pixelScaleFactor;
         }
         // This is the only place in this class that sets initialized.
         initialized = true;
         if (tileManager != null) {
            tileManager.clearActive(initialized);
         }

         // A longitude of 18 at pixelScale 100 gives viewX 1800. The y offset is added after
         // clamping, so a mode-11 offset can move the view past the latitude limit.
         viewX = point.longitude * pixelScale;
         viewY = clampVertical(latToMercator(point.latitude, pixelScale)) + yOff;
         targetX = viewX;
         targetY = viewY;
         // viewX equals targetX here, so updateViewPosition reapplies the view only when
         // positionDirty is set or following moves the target.
         updateViewPosition();
      }
   }

   /**
    * Limits a vertical map position to latitudes within +-80 degrees.
    */
   private float clampVertical(float y)
   {
      // The test is written as !(abs < limit) so that a NaN y also fails it. NaN is not above 0,
      // so it becomes -limit.
      float limit = latToMercator(80f, pixelScale);
      if (!(Math.abs(y) < limit)) {
         if (y > 0f) {
            y = limit;
         }
         else {
            y = -limit;
         }
      }
      return y;
   }

   /**
    * @return the difference in percent between the two scales
    */
   private static int scaleDifferencePercent(float oldScale, float newScale)
   {
      // Both scales go through fastMath.sqrtValue, and the gap is taken relative to the smaller
      // result and truncated to an int. A zero scale divides by zero and gives a value far above
      // 5.
      float oe = (float) AppServices.fastMath.sqrtValue(oldScale);
      float ne = (float) AppServices.fastMath.sqrtValue(newScale);
      return (int) (100f * Math.abs(oe - ne) / Math.min(oe, ne));
   }

   public static float multiply(float x, float y)
   {
      return x * y;
   }

   /**
    * Converts a latitude to a Mercator y coordinate at the given scale.
    */
   public static float latToMercator(float latitude, float scale)
   {
      // The latitude is turned into radians, the fastMath result is turned back from radians into
      // degrees by 57.29578, and it is multiplied by scale, giving map pixels.
      double phi = 0.017453292f * latitude;
      return (float) (AppServices.fastMath.sqrtValue((1.0 + Math.sin(phi)) / Math.cos(phi)) * 57.295780181884766 * scale);
   }

   public final GeoPoint getCenter()
   {
      // Uses screen-relative coordinates, so the result follows viewX and viewY directly and not
      // the eased mapNode.
      return screenToGeo(screenWidth / 2, screenHeight / 2, true);
   }

   final GeoPoint screenToGeo(int xPos, int yPos, boolean relativeToScreen)
   {
      float x;
      float y;

      if (relativeToScreen) {
         // Screen to map pixels: the screen centre gives exactly viewX and viewY. y grows upward
         // in map pixels but downward on screen, hence the subtraction.
         x = xPos + viewX - screenWidth / 2;
         y = viewY - yPos + screenHeight / 2;
      }
      else {
         // Without relativeToScreen the screen point is unprojected through the camera and divided
         // by mapNode's scale, so the point lies on the map as it is actually drawn.
         Vector3 pos = new Vector3();
         unproject(xPos, yPos, pos, null);

         int worldX = (int) (pos.x / mapNode.getLocalScale().x);
         int worldY = (int) (pos.z / mapNode.getLocalScale().y);
         int screenX = worldX + screenWidth / 2;
         int screenY = worldY + screenHeight / 2;
         x = screenX + viewX - screenWidth / 2;
         y = viewY - screenY + screenHeight / 2;
      }

      // Inverse Mercator projection
      float longitude = x / pixelScale;
      // The longitude is x divided by pixelScale. The latitude is worked out from y with the
      // fastMath helpers and returned in degrees.
      double relY = Math.toRadians(y) / pixelScale;
      float latitude = (float) Math.toDegrees(AppServices.fastMath.ceilValue(
            (double) (float) AppServices.fastMath.squareValue(relY)) * 2.0 - 1.5707963267948966);

      return new GeoPoint(latitude, longitude);
   }

   final Vector3 geoToWorld(GeoPoint point, Vector3 out)
   {
      if (out == null) {
         out = new Vector3();
      }
      // World x is the map-pixel longitude, and world z is the negated latToMercator value, placed
      // 0.1 above the map plane. A null out gets a new vector.
      out.setTranslation(point.longitude * pixelScale, 0.1f, -latToMercator(point.latitude, pixelScale));
      return out;
   }

   private void addTile(BitmapTile newTile)
   {
      // A key already in tileCache keeps the existing tile, and the new bitmap is released.
      final String key = newTile.getKey();
      if (tileCache.get(key) == null) {
         // Without map type info the quad size falls back to 0.
         MapType tempInfo = findMapInfo(settings.recentLimit);
         short size;
         if (tempInfo != null) {
            size = tempInfo.tileSize;
         }
         else {
            size = 0;
         }

         // The quad is tileSize units square, textured with the tile's bitmap, pickable and placed
         // at the current pixelScale.
         final LabelObject tile = new LabelObject("MapTile" + key, newTile, new Quad(size, size));

         tile.getAnchor().setTexture((RecyclableBitmap) newTile.image);
         tile.getAnchor().setPickable(true);
         tile.setTextureId(size);
         tile.placeAt(pixelScale);

         loadedTileKeys.add(key);
         tileCache.put(key, tile);

         // The tile is registered in the cache at once but reaches the scene through post, under
         // drawLock, and each added tile marks the route for a rebuild.
         post(new Runnable() {
            @Override
            public void run()
            {
               synchronized (drawLock) {
                  newTilesNode.addChild(tile);
               }
               scheduleRouteRefresh();
            }
         });
      }
      else {
         newTile.release();
      }
   }

   private void loadTiles(ArrayList<GridPoint> tiles)
   {
      // The tile list is built here but executed on the UI thread, because an AsyncTask is started
      // from there. An unknown map type gives a tile size of 0 and a null list.
      if (tiles != null && initialized) {
         MapType tempInfo = findMapInfo(settings.recentLimit);
         final Vector<GridPoint> tilesToLoad = getTilesToLoad(tempInfo != null ? tempInfo.tileSize : 0);
         ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
               tileFetcher = new RequestTilesTask(NavigationGLEngine.this, (byte) 0);
               tileFetcher.execute(new Vector[] { tilesToLoad });
            }
         });
      }
      // A non-null list also posts a route refresh, even when not initialized, as in onPause.
      if (tiles != null) {
         post(new Runnable() {
            @Override
            public void run()
            {
               refreshRouteNode();
            }
         });
      }
   }

   private void setViewCenter(float xOff, float yOff, boolean ended)
   {
      // Uses pixelScale as the previous scale, so the route only gets a scheduled refresh, not a
      // cleared one.
      setViewCenter(xOff, yOff, pixelScale, ended);
   }

   private void setViewCenter(float xOff, float yOff, float previousScale, boolean ended)
   {
      // Move the scene opposite to the view to imitate a camera move
      float f = targetScale / pixelScale / viewScale;

      // touchOffset is the negated view centre, scaled by f = targetScale / pixelScale /
      // viewScale. With targetScale 200, pixelScale 100 and viewScale 1, f is 2, so geometry built
      // at scale 100 is drawn twice as large during a zoom.
      touchOffset.setTranslation(-xOff, 0f, yOff);
      touchOffset.scale(f);
      mapNode.setUniformScale(f);

      // A finished move with redrawAll set throws away the traffic flows, the spread incident
      // lines and the route flows. The traffic and route updates requested below rebuild them.
      if (ended && redrawAll) {
         trafficFlowsNode.clearChildren();
         trafficIncidentsNode.removeChildrenNamed("Traffic Message Spread");
         routeFlowsNode.clearChildren();
      }

      // Each move updates focusPoint and marks the position dirty, which restarts the tile-load
      // delay.
      setFocusPoint(getCenter());
      positionDirty = true;

      // Finished moves, pinches and a disabled smoothCamera jump at once. Other moves are eased by
      // updateFrame.
      if (ended || scaleDetector.isInProgress() || !smoothCamera) {
         // Apply translation immediately
         mapNode.setLocalTranslation(touchOffset);
         updateMyPosition();
      }

      // When a move ends with redrawAll set, every overlay element is placed again at geoToWorld
      // of its location at the current pixelScale, because world coordinates change with the
      // scale.
      if (ended && redrawAll) {
         if (headingMarker != null) {
            if (ended) {
               headingMarker.setLocalTranslation(geoToWorld(headingMarker.getLocation(), scratchOffset));
            }
            else {
               headingMarker.setLocalTranslation(Vector3.lerp(headingMarker.getLocalTranslation(),
                     geoToWorld(headingMarker.getLocation(), scratchOffset), 0.5f));
            }
         }

         // Each overlay node is locked during its walk, as updateFrame does.
         synchronized (destinationsNode) {
            for (Spatial element : destinationsNode.getChildren()) {
               Object data = ((MapObject) element).getData();
               if (data instanceof Place) {
                  element.setVisible(true);
                  if (ended) {
                     element.setLocalTranslation(geoToWorld(((Place) data).position, scratchOffset));
                     continue;
                  }
                  element.setLocalTranslation(Vector3.lerp(element.getLocalTranslation(),
                        geoToWorld(((Place) data).position, scratchOffset), 0.5f));
               }
            }
         }

         synchronized (favouritesNode) {
            for (Spatial element : favouritesNode.getChildren()) {
               Object data = ((MapObject) element).getData();
               if (data instanceof Place) {
                  element.setVisible(true);
                  if (ended) {
                     element.setLocalTranslation(geoToWorld(((Place) data).position, scratchOffset));
                     continue;
                  }
                  element.setLocalTranslation(Vector3.lerp(element.getLocalTranslation(),
                        geoToWorld(((Place) data).position, scratchOffset), 0.5f));
               }
            }
         }

         synchronized (speedCamerasNode) {
            for (Spatial element : speedCamerasNode.getChildren()) {
               Object data = ((MapObject) element).getData();
               if (data instanceof Place) {
                  element.setVisible(true);
                  if (ended) {
                     element.setLocalTranslation(geoToWorld(((Place) data).position, scratchOffset));
                     continue;
                  }
                  element.setLocalTranslation(Vector3.lerp(element.getLocalTranslation(),
                        geoToWorld(((Place) data).position, scratchOffset), 0.5f));
               }
            }
         }

         synchronized (routeDestinationsNode) {
            for (Spatial element : routeDestinationsNode.getChildren()) {
               Object data = ((MapObject) element).getData();
               if (data instanceof Place) {
                  element.setVisible(true);
                  if (ended) {
                     element.setLocalTranslation(geoToWorld(((Place) data).position, scratchOffset));
                     continue;
                  }
                  element.setLocalTranslation(Vector3.lerp(element.getLocalTranslation(),
                        geoToWorld(((Place) data).position, scratchOffset), 0.5f));
                  continue;
               }
               if (data instanceof GeoPoint) {
                  element.setVisible(true);
                  if (ended) {
                     element.setLocalTranslation(geoToWorld((GeoPoint) data, scratchOffset));
                     continue;
                  }
                  element.setLocalTranslation(Vector3.lerp(element.getLocalTranslation(),
                        geoToWorld((GeoPoint) data, scratchOffset), 0.5f));
               }
            }
         }

         // Incident and flow objects of type 11 keep the visibility that updateFrame's on-screen
         // budget gave them. Every other element is shown.
         synchronized (trafficIncidentsNode) {
            for (Spatial spatial : trafficIncidentsNode.getChildren()) {
               if (spatial instanceof MapObject) {
                  if (((MapObject) spatial).getType() != 11) {
                     spatial.setVisible(true);
                  }
                  if (ended) {
                     spatial.setLocalTranslation(geoToWorld(((MapObject) spatial).getLocation(), scratchOffset));
                     continue;
                  }
                  spatial.setLocalTranslation(Vector3.lerp(spatial.getLocalTranslation(),
                        geoToWorld(((MapObject) spatial).getLocation(), scratchOffset), 0.5f));
                  continue;
               }
               if (spatial instanceof TrafficLines) {
                  spatial.setVisible(true);
                  if (ended) {
                     spatial.setLocalTranslation(geoToWorld(((TrafficLines) spatial).origin, scratchOffset));
                     continue;
                  }
                  spatial.setLocalTranslation(Vector3.lerp(spatial.getLocalTranslation(),
                        geoToWorld(((TrafficLines) spatial).origin, scratchOffset), 0.5f));
                  continue;
               }
               spatial.setVisible(true);
               if (ended) {
                  spatial.setLocalTranslation(geoToWorld(((TrafficLineContainer) spatial).origin, scratchOffset));
                  continue;
               }
               spatial.setLocalTranslation(Vector3.lerp(spatial.getLocalTranslation(),
                     geoToWorld(((TrafficLineContainer) spatial).origin, scratchOffset), 0.5f));
            }
         }

         synchronized (trafficFlowsNode) {
            for (Spatial spatial : trafficFlowsNode.getChildren()) {
               if (spatial instanceof MapObject) {
                  if (((MapObject) spatial).getType() != 11) {
                     spatial.setVisible(true);
                  }
                  if (ended) {
                     spatial.setLocalTranslation(geoToWorld(((MapObject) spatial).getLocation(), scratchOffset));
                     continue;
                  }
                  spatial.setLocalTranslation(Vector3.lerp(spatial.getLocalTranslation(),
                        geoToWorld(((MapObject) spatial).getLocation(), scratchOffset), 0.5f));
                  continue;
               }
               if (spatial instanceof TrafficLines) {
                  spatial.setVisible(true);
                  if (ended) {
                     spatial.setLocalTranslation(geoToWorld(((TrafficLines) spatial).origin, scratchOffset));
                     continue;
                  }
                  spatial.setLocalTranslation(Vector3.lerp(spatial.getLocalTranslation(),
                        geoToWorld(((TrafficLines) spatial).origin, scratchOffset), 0.5f));
                  continue;
               }
               spatial.setVisible(true);
               if (ended) {
                  spatial.setLocalTranslation(geoToWorld(((TrafficLineContainer) spatial).origin, scratchOffset));
                  continue;
               }
               spatial.setLocalTranslation(Vector3.lerp(spatial.getLocalTranslation(),
                     geoToWorld(((TrafficLineContainer) spatial).origin, scratchOffset), 0.5f));
            }
         }

         // Route flows are guarded by the node's lock field, not by the node itself as the other
         // layers are.
         synchronized (routeFlowsNode.lock) {
            for (Spatial spatial : routeFlowsNode.getChildren()) {
               if (spatial instanceof MapObject) {
                  spatial.setVisible(true);
                  if (ended) {
                     spatial.setLocalTranslation(geoToWorld(((MapObject) spatial).getLocation(), scratchOffset));
                     continue;
                  }
                  spatial.setLocalTranslation(Vector3.lerp(spatial.getLocalTranslation(),
                        geoToWorld(((MapObject) spatial).getLocation(), scratchOffset), 0.5f));
                  continue;
               }
               spatial.setVisible(true);
               if (ended) {
                  spatial.setLocalTranslation(geoToWorld(((TrafficLines) spatial).origin, scratchOffset));
                  continue;
               }
               spatial.setLocalTranslation(Vector3.lerp(spatial.getLocalTranslation(),
                     geoToWorld(((TrafficLines) spatial).origin, scratchOffset), 0.5f));
            }
         }

         // Route children are groups, and each member is placed by its MapObject location or its
         // RouteObject position.
         synchronized (routeNode) {
            for (Spatial d : routeNode.getChildren()) {
               if (d instanceof Node) {
                  for (Spatial m : ((Node) d).getChildren()) {
                     if (m instanceof MapObject) {
                        m.setVisible(true);
                        if (ended) {
                           m.setLocalTranslation(geoToWorld(((MapObject) m).getLocation(), scratchOffset));
                           continue;
                        }
                        m.setLocalTranslation(Vector3.lerp(m.getLocalTranslation(),
                              geoToWorld(((MapObject) m).getLocation(), scratchOffset), 0.5f));
                        continue;
                     }
                     if (ended) {
                        m.setLocalTranslation(geoToWorld(((RouteObject) m).position, scratchOffset));
                        continue;
                     }
                     m.setLocalTranslation(Vector3.lerp(m.getLocalTranslation(),
                           geoToWorld(((RouteObject) m).position, scratchOffset), 0.5f));
                  }
               }
            }
         }

         // A move at the same scale keeps the drawn route until the rebuild replaces it. A change
         // of scale clears it at once.
         if (previousScale == pixelScale) {
            scheduleRouteRefresh();
         }
         else {
            refreshRouteNode();
         }

         updateSpeedCameras();

         // Outside mode 3 each finished move asks for traffic again.
         if (mode != 3) {
            requestTrafficUpdate();
         }

         // Update tile meshes to the current scale
         synchronized (oldTilesNode) {
            for (Spatial element : oldTilesNode.getChildren()) {
               ((LabelObject) element).placeAt(pixelScale);
            }
         }
      }
   }

   public final boolean isPanning()
   {
      // Returns whether a traffic request is outstanding: activeRequest is set by
      // requestTrafficInfo and cleared on a traffic error or in onPause.
      return activeRequest != null;
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event)
   {
      // Both detectors see every event. An ACTION_UP that follows a handled event but is not
      // handled itself ends the pan and reapplies the view.
      scaleDetector.onTouchEvent(event);
      touchHandled = gestureDetector.onTouchEvent(event);
      if (!touchHandled && lastTouchDown
            && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
         panning = false;
         updateViewPosition();
      }
      lastTouchDown = touchHandled;
      return true;
   }

   public final void panBy(float x, float y)
   {
      animating = false;
      setRouteMode(false);

      // Screen drags are turned into map pixels at the loaded scale. A 100 px drag with pixelScale
      // 100 and targetScale 200 moves the target by 50. x is negated so the map follows the
      // finger.
      float f = pixelScale / targetScale;
      panning = true;

      targetX = -1f * x * f + targetX;
      targetY = clampVertical(targetY + f * y);
      viewX = targetX;
      viewY = targetY;
      setViewCenter(viewX, viewY, false);
   }

   public final void nextPowerOfTwo(float scale)
   {
      // The requested scale is clamped to the map-scale range, fitted to a power-of-two multiple
      // and applied around focusPoint.
      if (scale < minMapScale) {
         scale = minMapScale;
      }
      else if (scale > maxMapScale) {
         scale = maxMapScale;
      }
      pixelScale = settings.homeZ / 100f;
      targetScale = Math.max(10485.76f / viewScale, pixelScale);

      pixelScale = fitScale(scale);
      centerOn(focusPoint, pixelScale, 0);
      targetScale = Math.max(10485.76f / viewScale, pixelScale);
      updateScaleBar();
   }

   final void updateScaleBar()
   {
      // Kept so that setViewCenter below can tell whether the scale changed and pick a scheduled
      // or a full route refresh.
      float previousScale = pixelScale;
      // A target outside minScale..maxScale is zoomed to the limit and the target snaps to the
      // result. Otherwise the fitted scale is applied, and targetScale keeps its unfitted value.
      if (targetScale > maxScale) {
         redrawAll = true;
         zoomTo(maxScale, 0);
         targetScale = pixelScale;
      }
      else if (targetScale < minScale) {
         redrawAll = true;
         zoomTo(minScale, 0);
         targetScale = pixelScale;
      }
      else {
         redrawAll = true;
         zoomTo(fitScale(targetScale), 0);
      }

      // The code's pixels per meter divides the scale by the cosine of the focus latitude and by
      // 111240. meters is the ground length covered by 50 px.
      if (focusPoint != null) {
         // pixels per meter
         float pixelsPerMeter = (scaleDetector.isInProgress() ? targetScale : pixelScale)
               / AppServices.fastMath.cosineDegrees(focusPoint.latitude) / 111240.0f;
         float meters = 50f / pixelsPerMeter;

         boolean imperialUnits = settings.isImperialUnits();
         // meters per unit
         float unitFactor;
         // Imperial units count in yards (0.9144 m). From 750 units upward the bar switches to
         // miles (1609.344 m) or kilometres (1000 m).
         if (imperialUnits) {
            unitFactor = 0.9144f;
         }
         else {
            unitFactor = 1.0f;
         }

         String unit;
         if (meters / unitFactor < 750f) {
            unit = imperialUnits ? " yds" : " m";
         }
         else {
            unit = imperialUnits ? " mi" : " km";
            if (imperialUnits) {
               unitFactor = 1609.344f;
            }
            else {
               unitFactor = 1000f;
            }
         }

         float length = meters / unitFactor;
         // scaleValue is a power of ten derived from the length with fastMath. The bar then rounds
         // to 1, 2, 5 or 10 times it: a relVal of 2.7 gives 2 × scaleValue.
         int scaleValue = (int) Math.pow(10.0, (int) ((float) AppServices.fastMath.sqrtValue((double) length) / 2.302585f));

         float relVal = length / scaleValue;

         int realVal;
         if (relVal < 1.5f) {
            realVal = scaleValue * 1;
         }
         else if (relVal < 3.5f) {
            realVal = scaleValue * 2;
         }
         else if (relVal < 7.5f) {
            realVal = scaleValue * 5;
         }
         else {
            realVal = scaleValue * 10;
         }

         // pixLen turns the rounded length back into pixels. For example, 200 m at 0.156 px per
         // meter gives 31 px.
         int pixLen = (int) (unitFactor * realVal * pixelsPerMeter);
         String label = Integer.toString(realVal) + unit;

         ((BaseActivity) context).setScaleBar(pixLen, label);
      }
      // Ends every scale change as a finished move, so the overlays and tiles are placed again at
      // the new scale.
      setViewCenter(viewX, viewY, previousScale, true);
      // Speed cameras are hidden at small scales
      if (updateTimestamps.get("SpeedCams") != null && pixelScale <= 40.96f) {
         updateTimestamps.remove("SpeedCams");
      }
   }

   /**
    * Shows the place in the center of the map.
    */
   public final void showPlace(final Place place)
   {
      // resetState clears the centre and scale, so reloadMap fits both for mode 1.
      resetState();
      selectedPlace = place;
      mode = 1;
      reloadMap();
      if (place.label != null) {
         selectedName = place.label;
      }
      // The popup is built on the UI thread from posted work, after the reload has set the new
      // view.
      post(new Runnable() {
         @Override
         public void run()
         {
            ((Activity) context).runOnUiThread(new Runnable() {
               @Override
               public void run()
               {
                  searchResults.clear();
                  searchResults.add(place);
                  showPopup(null, place.position);
               }
            });
         }
      });
   }

   /**
    * Shows a traffic incident in the center of the map.
    */
   public final void showIncident(final TrafficMessage incident)
   {
      // Incidents turn off automatic traffic requests and speed cameras before the reload.
      resetState();
      selectedIncident = incident;
      mode = 5;
      allowTraffic = false;
      useSpeedCams = false;
      reloadMap();
      post(new Runnable() {
         @Override
         public void run()
         {
            ((Activity) context).runOnUiThread(new Runnable() {
               @Override
               public void run()
               {
                  searchResults.clear();
                  searchResults.add(incident);
                  showPopup(null, incident.getFirstPoint());
               }
            });
         }
      });
   }

   public final void showPlaceDetail(Place place)
   {
      resetState();
      routeActive = true;
      // Wraps the place in a one-entry list, so it goes through the same search-result display as
      // searchByName.
      pendingPlace = new PlaceList(4, 1);
      pendingPlace.addPart(place);
      startSearchRoute();
   }

   /**
    * Shows the result of a search by name.
    */
   public final void searchByName(String searchString)
   {
      resetState();
      routeActive = true;
      try {
         if (false) {
            throw (IOException) null;
         }
         // An IOException during the lookup leaves an empty PlaceList, so the search display still
         // runs and reloadMap keeps no centre.
         pendingPlace = FavouritesManager.getStore().filterByName(searchString);
      }
      catch (IOException e) {
         pendingPlace = new PlaceList(4, 0);
      }
      startSearchRoute();
   }

   private void startSearchRoute()
   {
      mode = 10;
      routeRequested = true;
      // Overlays are checked before the reload, so favourites show in mode 10 even when speed
      // alerts are off.
      updateOverlays();
      reloadMap();
      post(new Runnable() {
         @Override
         public void run()
         {
            refreshRouteNode();
         }
      });
   }

   public final void showDestinations(PlaceList dests)
   {
      // The reload fits the bounds of these destinations, and routeActive lets updateOverlays draw
      // them.
      resetState();
      currentRoute = dests;
      routeActive = true;
      mode = 2;
      routeRequested = true;
      updateOverlays();
      reloadMap();
      post(new Runnable() {
         @Override
         public void run()
         {
            refreshRouteNode();
         }
      });
   }

   public final void startRouteTo(TileData traffic)
   {
      startRouteTo(traffic, null);
   }

   public final void startRouteTo(TileData traffic, final GeoPoint position)
   {
      resetState();
      // The given position (or null) replaces the cleared centre. With null, reloadMap centres on
      // the traffic bounds in mode 6.
      focusPoint = position;
      trafficRoute = traffic;
      allowTraffic = true;
      mode = 6;
      useFavourites = false;
      routeActive = false;
      useSpeedCams = false;
      routeRequested = true;
      reloadMap();
      // Recentres on the position again after the reload, through post, at whatever scale the
      // reload chose.
      if (position != null) {
         post(new Runnable() {
            @Override
            public void run()
            {
               centerOn(position, pixelScale, 0);
            }
         });
      }
      // Traffic is built from the given TileData at once; requestTrafficInfo does not fetch more
      // in mode 6.
      requestTrafficUpdate();
   }

   public final void showRoute(TripReport route)
   {
      resetState();
      selectedRoute = route;
      routeRequested = true;
      useSpeedCams = false;
      allowTraffic = false;
      useFavourites = false;
      popupEnabled = false;
      mode = 9;
      reloadMap();
   }

   public final void showTraffic(TrafficHeader header)
   {
      resetState();
      trafficHeader = header;
      useSpeedCams = false;
      allowTraffic = false;
      mode = 3;

      // The first repeating message of the route guidance becomes the selected incident through
      // post, and the search stops there.
      if (Core.getInstance().navigator != null
            && Core.getInstance().navigator.getRoute() != null
            && Core.getInstance().navigator.getRoute().getGuidance() != null) {
         TileData traffic = Core.getInstance().navigator.getRoute().getGuidance();
         int trafficCount = traffic.entryCount();
         for (int i = 0; i < trafficCount; i++) {
            final TrafficMessage message = traffic.getEntry(i);
            if (message.repeating) {
               post(new Runnable() {
                  @Override
                  public void run()
                  {
                     selectedIncident = message;
                  }
               });
               break;
            }
         }
      }
      reloadMap();
   }

   private void resetState()
   {
      // Clearing every hash makes the next overlay check rebuild each layer. The zero scale and
      // null centre make reloadMap work out both again.
      updateTimestamps.clear();
      selectedPlace = null;
      currentRoute = null;
      // Switches following off, which saves the follow flag to the settings.
      setRouteMode(false);
      panning = false;
      pixelScale = 0.0f;
      focusPoint = null;
   }

   @Override
   public final void onResume(boolean force)
   {
      boolean useHybridMode = HybridSettings.isEnabled();

      // The map type and scale range are refreshed before the reload. Outside hybrid mode the
      // type's own range replaces the defaults when it is known.
      setMapType(settings.recentLimit);
      hybridMode = useHybridMode;
      if (hybridMode) {
         minMapScale = 10.24f;
         maxMapScale = 167772.16f;
      }
      else {
         minMapScale = 4.96f;
         maxMapScale = 41943.0f;

         setMapType(settings.recentLimit);

         MapType tempInfo = findMapInfo(settings.recentLimit);
         if (tempInfo != null) {
            minMapScale = tempInfo.minPixPerLon;
            maxMapScale = tempInfo.maxPixPerLon;
         }
      }

      // Clearing the hashes makes updateOverlays rebuild every layer right after the reload.
      updateTimestamps.clear();
      reloadMap();
      updateOverlays();
      post(new Runnable() {
         @Override
         public void run()
         {
            positionDirty = true;
         }
      });
      if (headingMarker != null) {
         myPositionNode.addChild(headingMarker);
      }
      GLResources.reload();
   }

   /**
    * Returns the current position when it is to be shown on the map.
    */
   private GpsFix getNavigationState()
   {
      // The position is shown with a GPS signal, and always in modes 3 and 6 even without one.
      return Core.getInstance().events.hasSignal() || mode == 3 || mode == 6
            ? Core.getInstance().events.getLastPosition() : null;
   }

   final void refreshVehicleIcon()
   {
      if (myPositionMarker != null) {
         RecyclableBitmap sourceIcon;
         // A known heading with a route picks the pedestrian or vehicle icon in day or night
         // colours. Anything else uses the plain car icon.
         if (headingValid && Core.getInstance().navigator.getRoute() != null) {
            if (!UserSettings.getInstance().nightColors) {
               if (Core.getInstance().navigator.getRoute().isPedestrian()) {
                  sourceIcon = RecyclableBitmap.fromResource(R.drawable.pedestrian);
               }
               else {
                  sourceIcon = RecyclableBitmap.fromResource(R.drawable.vehicle2d);
               }
            }
            else if (Core.getInstance().navigator.getRoute().isPedestrian()) {
               sourceIcon = RecyclableBitmap.fromResource(R.drawable.pedestrian_n);
            }
            else {
               sourceIcon = RecyclableBitmap.fromResource(R.drawable.vehicle2d_n);
            }
         }
         else {
            sourceIcon = RecyclableBitmap.fromResource(R.drawable.map_car_ic);
         }
         if (sourceIcon != null) {
            // The icon is scaled to 128 × 128, marked not recyclable because the marker keeps it,
            // and the source is recycled if it owns its bitmap.
            RecyclableBitmap resizedIcon = sourceIcon.scaled(128, 128, false);
            resizedIcon.setRecyclable(false);
            sourceIcon.recycleIfOwned();
            myPositionMarker.getMesh().setTexture(resizedIcon);
         }
      }
   }

   public final boolean zoomIn()
   {
      // Doubles the target, capped at maxScale. scaleDelta keeps the full change, which the
      // focus-point movement in updateFrame divides by.
      zoomTargetScale = targetScale * 2f;
      if (zoomTargetScale > maxScale) {
         zoomTargetScale = maxScale;
      }
      scaleDelta = zoomTargetScale - targetScale;
      zoomElapsed = 0f;
      animating = true;
      if (mapPopup != null) {
         mapPopup.setVisibility(View.GONE);
      }
      return true;
   }

   public final boolean zoomOut()
   {
      // Halves the target, with minScale as the floor.
      zoomTargetScale = targetScale / 2f;
      if (zoomTargetScale < minScale) {
         zoomTargetScale = minScale;
      }
      scaleDelta = zoomTargetScale - targetScale;
      zoomElapsed = 0f;
      animating = true;
      if (mapPopup != null) {
         mapPopup.setVisibility(View.GONE);
      }
      return true;
   }

   public final void startNavigation(boolean isTracking)
   {
      resetState();
      routeRequested = true;
      // Navigation mode shows all overlays and traffic but no popup, and mapPopup must be set.
      mode = 3;
      trafficHeader = null;
      useFavourites = true;
      routeActive = false;
      useSpeedCams = true;
      allowTraffic = true;
      popupEnabled = false;
      mapPopup.setVisibility(View.GONE);
      reloadMap();
   }

   public final void startAlternativeRoutes()
   {
      resetState();
      routeRequested = true;
      // Same setup as navigation, but mode 11 leaves room for the bottom view when reloadMap sizes
      // and offsets the route.
      mode = 11;
      trafficHeader = null;
      useFavourites = true;
      routeActive = false;
      useSpeedCams = true;
      allowTraffic = true;
      popupEnabled = false;
      mapPopup.setVisibility(View.GONE);
      reloadMap();
   }

   /**
    * Shows the current position in the map popup.
    */
   public final void showPositionPopup()
   {
      boolean releaseTouchEvent = false;
      // showPopup positions the popup only when touchEvent is set, so a dummy event is put in
      // place for this call and removed afterwards.
      if (touchEvent == null) {
         // Create a dummy event
         touchEvent = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 0f, 0f, 0f, 0f, 0, 0f, 0f, 0, 0);
         releaseTouchEvent = true;
      }

      searchResults.clear();
      searchResults.add(createCurrentPositionPlace());
      showPopup(null, createCurrentPositionPlace().position);

      if (releaseTouchEvent) {
         touchEvent = null;
      }
   }

   /**
    * Opens the popup with an animation after a tap on the map.
    */
   private void openPopup(MotionEvent event)
   {
      // Only a hidden popup is opened. It grows from 10 percent size at its bottom centre over 150
      // ms, and only when there are items and popupEnabled is set.
      if (mapPopup.getVisibility() != View.VISIBLE) {
         showPopup(event, null);
         if (!mapPopup.getAdapter().isEmpty() && popupEnabled) {
            AnimationSet set = new AnimationSet(true);
            ScaleAnimation animation = new ScaleAnimation(0.1f, 1f, 0.1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                  Animation.RELATIVE_TO_SELF, 1f);
            animation.setDuration(150L);
            set.setInterpolator(context, android.R.anim.decelerate_interpolator);
            set.addAnimation(animation);
            mapPopup.startAnimation(set);
            mapPopup.setVisibility(View.VISIBLE);
            Rankable item = popupAdapter.getItem(0);
            if (item instanceof Place) {
               Place place = (Place) item;
               // A position place (category 9 or 10) without an address starts a lookup, and
               // onResultReceived fills it in through updatePopupAddress.
               if ((place.category == 10 || place.category == 9) && place.contactInfo == null) {
                  // Look up the address of the position
                  ServerRequest.createPositionUpdate(mapPopup.getItem(), this);
               }
            }
         }
      }
   }

   /**
    * Copies the looked up address to the matching popup item.
    */
   private void updatePopupAddress(Place place)
   {
      // Only the first Place in the adapter is examined: other items are skipped, and the loop
      // ends after that first Place whether it matched or not. The adapter is refreshed in either
      // case.
      int i = 0;
      while (i < popupAdapter.getCount()) {
         Rankable item = popupAdapter.getItem(i);
         if (!(item instanceof Place)) {
            i++;
            continue;
         }
         Place entry = (Place) item;
         if ((entry.category == 9 || entry.category == 10) && entry.contactInfo == null
               && entry.position.equals(place.position)) {
            entry.contactInfo = place.contactInfo;
         }
         break;
      }
      popupAdapter.notifyDataSetChanged();
   }

   final void searchArea(Vector3 from, Vector3 to)
   {
      // The search and the popup opening are both posted, so the popup opens after the posted
      // search has run.
      RoutePair query = new RoutePair(from, to);
      searchResults.clear();
      post(new AreaSearchTask(this, query));
      post(new Runnable() {
         @Override
         public void run()
         {
            openPopup(touchEvent);
         }
      });
   }

   /**
    * Scale to use when following the position at the current speed.
    */
   final float getSpeedZoomScale()
   {
      // Below a speed of 15 the map uses maxScale. Higher speeds pick fixed, smaller scales:
      // 2097152 below 35, 524288 below 70 and 262144 above. A fix without speed counts as 0.
      float scale = maxScale;
      GpsFix current = Core.getInstance().events.getLastPosition();
      float speed;
      if (current.hasSpeed()) {
         speed = current.speed;
      }
      else {
         speed = 0f;
      }
      if (speed < 15f) {
         return scale;
      }
      if (speed < 35f) {
         return 2097152f;
      }
      if (speed < 70f) {
         return 524288f;
      }
      return 262144f;
   }

   /**
    * Requests traffic information for the area around the view when the
    * loaded information does not cover it.
    */
   final void requestTrafficInfo(BoundingBox visible, boolean skip)
   {
      // Does nothing until initialized and while either screen size is -1.
      if (initialized && screenWidth != -1 && screenHeight != -1) {
         int primary = settings.getPrimaryThreshold();
         int secondary = settings.getSecondaryThreshold();
         // With both thresholds at 0 the traffic data is cleared, except in mode 6, where it came
         // from startRouteTo.
         if (primary == 0 && secondary == 0) {
            if (trafficRoute != null && mode != 6) {
               trafficRoute.clearData();
               trafficRoute = null;
            }
         }
         else if ((trafficRoute == null || trafficRoute.speed != pixelScale
               || !trafficRoute.updateFlags(primary, secondary) || !trafficRoute.isFresh()
               || !trafficRoute.toBounds().encloses(visible))
               && mode != 6 && allowTraffic && !skip) {
            // New data is asked for when the current data is missing, at another scale, stale,
            // flagged by updateFlags or not covering the visible area, and only outside mode 6
            // while traffic is allowed and not skipped.
            long currentTimeMillis = System.currentTimeMillis();
            // Traffic requests are limited to one per TileData.ONE_MINUTE_MS milliseconds. 0
            // means no request has been made yet.
            if (lastTrafficRequestTime == 0L
                  || currentTimeMillis - lastTrafficRequestTime > TileData.ONE_MINUTE_MS) {
               lastTrafficRequestTime = currentTimeMillis;
               BoundingBox area = new BoundingBox();
               // The request area spans the screen plus half a screen on each side. With a 1080-px
               // width, x runs from -540 to 1620.
               area.extend(screenToGeo(-screenWidth / 2, -screenHeight / 2, false));
               area.extend(screenToGeo(screenWidth * 3 / 2, screenHeight * 3 / 2, false));
               float scale = pixelScale / AppServices.fastMath.cosineDegrees(visible.getCenter().latitude);
               if (AppConfig.logTraffic) {
                  Log.d("NavigationGLEngine",
                        "Update Traffic Info. Sending traffic info request. " + lastTrafficRequestTime + " ppl "
                              + pixelScale);
               }
               float density = context.getResources().getDisplayMetrics().density;
               // The icon size is 32 px times the display density, and densities of 2 or more ask
               // for the high-resolution set.
               activeRequest = ServerRequest.createTrafficRequest(
                     new TileData(area, pixelScale, primary, secondary), area, null, scale, null, -1,
                     (int) (32 * density), density >= 2f, this);
               if (AppConfig.logTraffic) {
                  Log.d("NavigationGLEngine", "sendTrafficInfoRequest for " + pixelScale);
               }
            }
         }
      }
   }

   /**
    * The popup is filled with searchResults, or with the tapped or given position when there are
    * none. Its height is capped at three items, and it is placed on screen above the first item's
    * position only while touchEvent is set.
    */
   @SuppressLint("InlinedApi")
   private void showPopup(MotionEvent event, GeoPoint clickedPosition)
   {
      GeoPoint positionClicked = new GeoPoint();
      if (event != null) {
         positionClicked = screenToGeo(Math.round(event.getX()), Math.round(event.getY()), false);
      }
      else if (clickedPosition != null) {
         positionClicked = clickedPosition;
      }
      mapPopup.setItem(positionClicked);
      popupAdapter.clear();
      popupAdapter.notifyDataSetChanged();

      // The header height (sizeMap) is measured at an exact 420-px width with no height limit.
      int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY);
      mapPopup.measure(widthMeasureSpec, heightMeasureSpec);
      int sizeMap = mapPopup.getMeasuredHeight();

      for (Rankable item : searchResults) {
         if (item != null) {
            popupAdapter.add(item);
         }
      }

      if (popupAdapter.getCount() == 0) {
         // Show the clicked position itself
         Place place = new Place((byte) 10,
               ((Activity) context).getString(R.string.GENERAL_MAP_POSITION), null, positionClicked);
         popupAdapter.add(place);
      }
      Rankable mapItem = popupAdapter.getItem(0);
      GeoPoint positionTouch;
      if (mapItem instanceof Place) {
         positionTouch = ((Place) mapItem).position;
      }
      else if (mapItem instanceof TrafficMessage) {
         positionTouch = ((TrafficMessage) mapItem).getFirstPoint();
      }
      else {
         positionTouch = null;
      }

      if (positionTouch != null) {
         mapPopup.setItem(positionTouch);
      }

      int count = popupAdapter.getCount();
      float itemHeight = context.getResources().getDimensionPixelSize(R.dimen.list_item_height_2);

      // The popup is screen width / 1.8 wide in landscape and / 1.2 in portrait, and a fractional
      // width is cut to the integer below. 1080 / 1.2 = 900 stays, and 1920 / 1.8 = 1066.67 gives
      // 1065.
      double width = screenWidth / (screenWidth > screenHeight ? 1.8 : 1.2);
      mapPopup.setAnchorX((int) (width % 2.0 != 0.0 ? width - 1.0 : width));

      // With itemHeight 96 and five results, the height is 3 × 96 + sizeMap, and the list scrolls
      // for the rest.
      if (count > 3) {
         mapPopup.setAnchorY((int) itemHeight * 3 + sizeMap);
      }
      else {
         mapPopup.setAnchorY((int) itemHeight * count + sizeMap);
      }
      if (ApiLevel.supportsOverScroll) {
         mapPopup.setOverScrollMode(View.OVER_SCROLL_NEVER);
      }
      mapPopup.setAdapter(popupAdapter);

      if (touchEvent != null) {
         mapPopup.setVisibility(View.GONE);
         Vector3 aoff = new Vector3();

         // Place the popup above the item on screen
         GeoPoint mapPoint = mapPopup.getItem();
         // target is the same vector as aoff, so the offset from the view centre is written into
         // aoff. It is then scaled like mapNode and projected to the screen.
         Vector3 target = aoff == null ? new Vector3() : aoff;
         float px = mapPoint.longitude * pixelScale;
         float py = latToMercator(mapPoint.latitude, pixelScale);
         target.setTranslation(px - viewX, 0.1f, viewY - py);

         Vector3 w = new Vector3();
         aoff.scale(mapNode.getLocalScale().x);
         project(aoff, w);

         RelativeLayout.LayoutParams params =
               new RelativeLayout.LayoutParams(mapPopup.getAnchorX(), mapPopup.getAnchorY());
         // Centred horizontally on the projected point, with its bottom edge at the point, since
         // screen y is flipped.
         int left = Math.round(w.x) - mapPopup.getAnchorX() / 2;
         int right = Math.round(w.x) + mapPopup.getAnchorX() / 2;
         if (right > screenWidth) {
            params.leftMargin = left;
            params.rightMargin = right;
         }
         else {
            params.leftMargin = left;
         }
         params.topMargin = screenHeight - Math.round(w.y) - mapPopup.getAnchorY();
         mapPopup.setLayoutParams(params);
         mapPopup.requestLayout();
      }
   }

   public final MapPopupView getMapPopup()
   {
      return mapPopup;
   }

   /**
    * The view to keep across a configuration change: its centre and scale.
    */
   public final MapState saveState()
   {
      // Kept as the centre and pixelScale, and restoreState applies both again.
      return new MapState(focusPoint, pixelScale);
   }

   /**
    * Shows the map again at a kept centre and scale.
    */
   public final void restoreState(MapState state)
   {
      // A state without a focus is ignored. Otherwise the target is set first, so centerOn and the
      // later frames keep the restored scale.
      if (state.focus != null) {
         targetScale = state.scale;
         centerOn(state.focus, state.scale, 0);
         setFocusPoint(state.focus);
      }
   }

   public final void setRedrawListener(MapRedrawListener redrawListener)
   {
      this.redrawListener = redrawListener;
   }

   public final void setMapPopup(MapPopupView mapPopup)
   {
      this.mapPopup = mapPopup;
   }

   /**
    * Returns a power of two multiple of the current scale closest below the
    * given scale, or the current scale if they differ less than 5 percent.
    */
   private float fitScale(float s)
   {
      // The start is pixelScale clamped to the map-scale range. Within 5 percent of s the current
      // scale is kept. Otherwise it doubles past s and then halves below it: from 100 toward 350
      // that is 200, 400, then 200.
      float times = Math.max(minMapScale, Math.min(maxMapScale, pixelScale));
      if (scaleDifferencePercent(s, pixelScale) < 5) {
         times = pixelScale;
      }
      else {
         while (times < s) {
            times *= 2f;
         }
         while (times > s) {
            times /= 2f;
         }
      }
      return times;
   }

   /**
    * Static but reads context, so GLEngine's context has to be a static field. Position origin 2
    * is named as approximate, 3 and 4 as current, and anything else as last known.
    */
   static Place createCurrentPositionPlace()
   {
      Place place = new Place();
      if (Core.getInstance().events.getPositionOrigin() == 2) {
         place.setName(((Activity) context).getString(R.string.GENERAL_CURRENT_APPROXIMATE_POSITION));
      }
      else if (Core.getInstance().events.getPositionOrigin() == 3) {
         place.setName(((Activity) context).getString(R.string.GENERAL_CURRENT_POSITION));
      }
      else if (Core.getInstance().events.getPositionOrigin() == 4) {
         place.setName(((Activity) context).getString(R.string.GENERAL_CURRENT_POSITION));
      }
      else {
         place.setName(((Activity) context).getString(R.string.GENERAL_LAST_KNOWN_POSITION));
      }
      place.category = 9;
      place.position = Core.getInstance().events.getLastPosition();
      return place;
   }

   public final float getCurrentScale()
   {
      return animating ? zoomTargetScale : targetScale;
   }

   @Override
   public final void onPause()
   {
      super.onPause();
      // Cleared first, so results arriving from now on are dropped and loadTiles below only posts
      // a route refresh.
      initialized = false;

      // Cancel ongoing requests
      if (tileManager != null) {
         tileManager.clearActive(initialized);
         tileManager.cancel();
      }

      if (activeRequest != null) {
         activeRequest.cancel();
         activeRequest = null;
      }

      // The scale and centre are saved as pixelScale times 100 and micro-degrees, which reloadMap
      // and centerOn use again.
      if (settings != null) {
         settings.homeZ = (int) (pixelScale * 100f);
         if (focusPoint != null) {
            settings.homeX = focusPoint.getLatitudeMicro();
            settings.homeY = focusPoint.getLongitudeMicro();
         }
         settings.scheduleSave();
      }

      trafficIncidentsNode.removeChild(animator);
      trafficFlowsNode.removeChild(animator);
      routeFlowsNode.removeChild(animator);

      destinationsNode.clearChildren();
      favouritesNode.clearChildren();
      speedCamerasNode.clearChildren();
      guiNode.clearChildren();

      if (headingMarker != null) {
         myPositionNode.removeChild(headingMarker);
      }
      routeNode.clearChildren();
      routeDestinationsNode.clearChildren();
      newTilesNode.clearChildren();
      oldTilesNode.clearChildren();

      animator.stop();

      updateThread = null;

      // Each cached tile is detached from both tile nodes under drawLock, cleared and removed from
      // the animator before the cache is emptied.
      for (LabelObject tile : tileCache.values()) {
         synchronized (drawLock) {
            newTilesNode.removeChild(tile);
            oldTilesNode.removeChild(tile);
         }
         tile.clearNode();
         animator.remove(tile.getAnchor());
      }

      tileCache.clear();

      loadTiles(new ArrayList<GridPoint>());
      currentLeg = null;
      routeLine = null;
      updateTimestamps.clear();
      destroy();
   }

   /**
    * Called when the map popup is closed
    *
    * @param processEvent Flag allowing for passing the touch event to mesh
    */
   public final void onMapPopupHidden(boolean processEvent)
   {
      // Only clears popupEnabled.
      popupEnabled = false;
   }

   public final void setFocusPoint(GeoPoint focusPoint)
   {
      // A null point or a NaN coordinate leaves the previous focus in place.
      if (focusPoint != null && !Float.isNaN(focusPoint.latitude) && !Float.isNaN(focusPoint.longitude)) {
         this.focusPoint = focusPoint;
      }
   }

   /**
    * Returns the current pixel scale
    *
    * @return The current pixel scale
    */
   public final float getScale()
   {
      return pixelScale;
   }

   /**
    * Returns selected place
    *
    * @return The place selected
    */
   public final Place getSelectedPlace()
   {
      return selectedPlace;
   }

   /**
    * Returns selected traffic incident
    *
    * @return The traffic incident selected
    */
   public final TrafficMessage getSelectedIncident()
   {
      return selectedIncident;
   }

   public final void resetMode(int newMode, boolean isCurrentLocation)
   {
      // Sets mode 0 whatever the arguments. 0 matches no reloadMap case, so the next reload takes
      // the default branches: following on and centred on the last position.
      mode = 0;
   }
}
