/*
 * Keeps one shared hybrid map database and uses it to draw tiles, build road and area geometry,
 * and look up addresses. waitUntilReady opens the file source and query placer on a background
 * thread through initDatabase and starts the style map load; the load later arrives in onLoaded.
 * Readiness is judged by polling the tile renderer. drawMap needs both the loaded GeoMap and the
 * placer. The geometry and address queries open named datasets from the source, convert the
 * geographic box into the dataset's integer units, and walk the matching items. closeDatabase
 * frees everything in the reverse of the order it was opened.
 */
package se.pridatra.android.hybrid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;

import java.util.Vector;

import prirotor.DatasetIterator;
import prirotor.GeoCursor;
import prirotor.GeoDataset;
import prirotor.IntList;
import prirotor.PointArray;
import prirotor.ProximityFilter;
import prirotor.ResourceLoader;
import prirotor.config.ConfigException;
import prirotor.config.DataListener;
import prirotor.map.GeoMap;
import prirotor.map.LayerContext;
import prirotor.map.LayerPlacer;
import prirotor.map.MapLoadListener;
import prirotor.map.MapLoader;
import prirotor.map.draw.CanvasPainter;

import se.pridatra.android.geometry.PolygonTriangulator;
import se.pridatra.palette.api.AppServices;
import se.pridatra.model.Address;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.map.cache.element.RoadElement;
import se.pridatra.map.cache.element.TextElement;
import se.pridatra.route.guide.RouteNode;
import se.pridatra.util.Utils;

/**
 * The load callbacks from MapLoader are what fill hybridMap and notify the handler.
 */
public final class HybridMap
implements DataListener, MapLoadListener {
    /** Single instance. */
    private static HybridMap instance;
    
    /** Loaded file system. */
    private LayerContext mapFactory;

    /** Loaded database from mapFactory. */
    private ResourceLoader database;

    /** Loaded hybrid layers. */
    private GeoMap hybridMap;

    /** Query map. */
    private LayerPlacer mapQuery;
    
    /** Start time of the database initialization. */
    private long startTime;
    
    /**
     * True between a ResourceLoader.acquire and its matching release, so that initDatabase and
     * hasData acquire only once and closeDatabase releases only once.
     */
    private boolean loaded;
    /**
     * Optional receiver of message code 6, which is sent when map loading ends, whether it
     * succeeds or fails.
     */
    private Handler handler;

    /**
     * Synchronized on the class, so two threads calling at the same time cannot create two
     * instances.
     */
    public static synchronized HybridMap getInstance()
    {
        if (instance == null)
        {
            instance = new HybridMap();
        }
        return instance;
    }

    private HybridMap()
    {
        // Do nothing
    } // HybridMap

    /**
     * Start the initialization in the background and wait until it has
     * completed or the timeout has passed.
     * 
     * @param timeout
     *            max wait time in milliseconds
     * @return true if the hybrid database is ready
     */
    public boolean waitUntilReady(int timeout)
    {
        // The database is only opened when the feature is enabled and a root is set, but the style
        // map load below starts either way.
        if (HybridSettings.isEnabled() && (HybridSettings.getRoot() != null))
        {
            AppServices.logger.log("Initializing Hybrid Database");
            // initDatabase is synchronized, so while this thread runs it, other synchronized calls
            // on this object wait for it.
            new Thread()
            {
                @Override
                public void run()
                {
                    initDatabase();
                }
            }.start();
        }
        
        // Start the async loading of the hybrid map style layers
        MapLoader.loadMap("resource:///assets/hybrid-config/map.xml", null, this);
        
        // Polls in 100 ms steps. For example, with timeout 250 the renderer is checked at 250, 150
        // and 50, the loop exits at -50, and one more check follows, so the wait is about 300 ms.
        int time = timeout;
        while (time > 0)
        {
            // Only the tile renderer's state decides readiness. None of this class's fields are
            // checked.
            if (HybridTileRenderer.getInstance().isAvailable())
            {
                AppServices.logger.log("Hybrid Database is ready");
                return true;
            }

            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // An interrupt is only logged. The countdown continues and the loop keeps going.
                AppServices.logger.log("Failed to set timeout");
            }
            time -= 100;
        }

        // The last check catches the renderer becoming available during the final sleep.
        return HybridTileRenderer.getInstance().isAvailable();
    }

    /**
     * Close the database in a background thread.
     */
    public void shutdownAsync()
    {
        // closeDatabase takes the object lock, so running it on its own thread keeps the caller
        // from blocking behind a draw or an init.
        new Thread()
        {
            @Override
            public void run()
            {
                closeDatabase();
            }
        }.start();
    }

    /**
     * Open the hybrid database.
     */
    synchronized void initDatabase()
    {
        // onLoaded reads this value to log how long loading took. It is reset on every call.
        this.startTime = System.currentTimeMillis();

        try
        {
            // Each step is guarded by a flag or a null check, so calling again after a partial
            // failure only repeats the steps still missing.
            if (!this.loaded)
            {
                ResourceLoader.acquire();
                this.loaded = true;
            }
            if (this.mapFactory == null)
            {
                // Open file system
                this.mapFactory = new LayerContext();
            }
            
            if (this.database == null) {
                // Open drive
                String fileOrDirectory = HybridSettings.getRoot();
                if (fileOrDirectory.length() == 0 || fileOrDirectory.charAt(fileOrDirectory.length() - 1) != '/')
                {
                    fileOrDirectory = fileOrDirectory + "/";
                }

                String path = "file:///" + fileOrDirectory + HybridSettings.getCacheDirectory();
                this.database = this.mapFactory.getSource(path, "");
            }

            if (this.hybridMap != null)
            {
            }
            // Open map query
            if (this.mapQuery == null)
            {
                // Once the placer exists, isMapReady reports true, even if the style map has not
                // arrived yet.
                this.mapQuery = new LayerPlacer(this);
            }

            // Creates the renderer singleton, whose availability waitUntilReady polls.
            HybridTileRenderer.getInstance();
        }
        catch (Exception ex)
        {
            // This thread still holds the lock, so the close thread only proceeds after this
            // method returns.
            shutdownAsync();
            AppServices.logger.log("Init geo database failed; " + ex.getMessage());
        }
    }
    
    /**
     * Opens the source the same way initDatabase does, but never creates the placer. It reports
     * whether the source has at least one entry. Any Throwable, including one from a null root,
     * gives false. The opened source stays in the field for initDatabase to reuse.
     */
    public synchronized boolean hasData()
    {
        try {
            if (this.database == null) {
                if (!this.loaded)
                {
                    ResourceLoader.acquire();
                    this.loaded = true;
                }
                if (this.mapFactory == null)
                {
                    // Open file system
                    this.mapFactory = new LayerContext();
                }
                String fileOrDirectory = HybridSettings.getRoot();
                if (fileOrDirectory.length() == 0 || fileOrDirectory.charAt(fileOrDirectory.length() - 1) != '/')
                {
                    fileOrDirectory = fileOrDirectory + "/";
                }
    
                String path = "file:///" + fileOrDirectory + HybridSettings.getCacheDirectory();
                this.database = this.mapFactory.getSource(path, "");
                
                return this.database != null && this.database.getEntryCount() > 0;
            } else {
                return this.database.getEntryCount() > 0;
            }
        } catch (Throwable e) {
            return false;
        }
        
    }

    /** Close database. */
    synchronized void closeDatabase()
    {
        // The renderer is shut down first, then the references are dropped, then the layer context
        // is closed, and the loader is released last.
        HybridTileRenderer.shutdown();
        this.mapQuery = null;
        this.hybridMap = null;
        this.database = null;
        if (this.mapFactory != null)
        {
            this.mapFactory.close();
            this.mapFactory = null;
        }

        // Releases only after a matching acquire, so repeated closes never release twice.
        if (this.loaded)
        {
            ResourceLoader.release(false);
            this.loaded = false;
        }

        AppServices.logger.log("Closing hybrid database");
    } // closeDatabase

    /**
     * True once the placer exists. This does not mean the style map has loaded; hasMap reports
     * that.
     */
    public synchronized boolean isMapReady()
    {
        return this.mapQuery != null;
    } // isMapReady

    /**
     * Fits the loaded map to the bitmap size and the geographic box, then paints it through the
     * placer. Returns false, without drawing, when the map, the placer or the bitmap is missing.
     */
    public boolean drawMap(float minLongitude, float maxLongitude, float minLatitude, float maxLatitude, Bitmap canvas)
    {
        final GeoMap map;
        final LayerPlacer query;
        synchronized (this)
        {
            // The fields are read into locals under the lock, so a concurrent closeDatabase cannot
            // null them under this drawing.
            map = this.hybridMap;
            query = this.mapQuery;
            if (map == null || query == null || canvas == null)
            {
                AppServices.logger.log("something hybrid is null " + hybridMap + " " + mapQuery + " " + canvas);
                return false;
            }
        }
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        Canvas theCanvas = new Canvas(canvas);
        // The background is filled first, so areas with no features keep this color.
        canvas.eraseColor(Color.rgb(165, 195, 215));

        // Draw map
        map.setWidth(width);
        map.setHeight(height);
        map.setLoLaCenterProjection(false);
        // For example, a 256x256 bitmap over a longitude span of 0.02 and a latitude span of 0.01
        // gives (256*0.02)/(256*0.01) = 2.0.
        map.setWidthHeightRatio(((float) height * (maxLongitude - minLongitude)) / ((float) width * (maxLatitude - minLatitude)));
        // The center is the midpoint of each range, and the geographic width and height are the
        // full spans.
        map.setCenterX((minLongitude + maxLongitude) / 2);
        map.setCenterY((minLatitude + maxLatitude) / 2);
        map.setGeoWidth(maxLongitude - minLongitude);
        map.setGeoHeight(maxLatitude - minLatitude);
        CanvasPainter painter = new CanvasPainter(theCanvas);
        // Painting runs outside the lock on the local copies taken above.
        return query.place(map, painter);
    } // drawMap

    /**
     * Convert words in string to word casing, e.g. make each first letter in
     * word capital.
     * 
     * @param name
     *            String to capitalize, e.g. "DONALD DUCK"
     * @return Word casing string, e.g. "Donald Duck"
     */
    private static String capitalizeWords(String name)
    {
        // Check if possible to convert
        if (name == null || name.length() == 0)
        {
            return "";
        }

        // Only a space starts a new word. For example, "ANNA-LENA KARL" becomes "Anna-lena Karl".
        final int len = name.length();
        StringBuffer b = new StringBuffer(len);
        boolean firstInWord = true;
        for (int i = 0; i < len; i++)
        {
            char c = name.charAt(i);
            if (firstInWord)
            {
                c = Character.toUpperCase(c);
            }
            else
            {
                // Not first in word, store lower case version to buffer
                c = Character.toLowerCase(c);
            }

            b.append(c);

            // The test uses the converted character, and case conversion leaves a space unchanged.
            if (c == ' ')
            {
                // A space character was found to set next character to
                // upper case
                firstInWord = true;
            }
            else
            {
                firstInWord = false;
            }
        }
        return b.toString();
    } // capitalizeWords

    /**
     * For each path point, finds the nearest route segment between fromNode and toNode and its
     * distance from that segment. Where that distance crosses pixelOffset between two consecutive
     * points, it places one label at the interpolated crossing point. At most one label is added
     * per call, because of the break.
     */
    private void addRoadName(int pixelOffset, Vector roadNames, Vector textLabels, String roadName, GeoPoint [] rpp, int fromNode, int toNode, RouteNode [] allNodes)
    {
        float first = 0;
        GeoPoint prev = null;
        int bestIndex = -1;
        float bestT = Float.MAX_VALUE;
        for (int i = 0; i < rpp.length; ++i)
        {
            GeoPoint pp = rpp[i];
            bestIndex = -1;
            bestT = Float.MAX_VALUE;
            // Covers segments j to j+1 for j from fromNode to toNode-2. With fewer than two nodes
            // there are no segments, bestIndex stays -1, and no label is made.
            for (int j = fromNode; j < toNode - 1; ++j)
            {
                RouteNode t1 = allNodes[j];
                RouteNode t2 = allNodes[j+1];
                float t = pp.distanceToSegment(t1, t2);
                if (bestT > t)
                {
                    bestT = t;
                    bestIndex = j;
                }
            }

            // A crossing needs a previous point, so labels can start only from the second point.
            if (i > 0)
            {
                // second time
                if (bestIndex >= 0 && (bestT < pixelOffset) != (first < pixelOffset))
                {
                    float lon = prev.longitude + (((float) pixelOffset - first) * (pp.longitude - prev.longitude) / (bestT - first));
                    float lat = prev.latitude + (((float) pixelOffset - first) * (pp.latitude - prev.latitude) / (bestT - first));
                    // After the increment, bestIndex-1 and bestIndex are the endpoints of the
                    // segment nearest the current point.
                    bestIndex++;
                    float d = PolygonTriangulator.crossProduct(lat, lon, allNodes[bestIndex - 1].latitude, allNodes[bestIndex - 1].longitude, allNodes[bestIndex].latitude, allNodes[bestIndex].longitude);
                    // The side byte is 1 when the cross product is positive and 0 otherwise. The
                    // sign convention follows PolygonTriangulator.crossProduct.
                    final boolean side = (d > 0);
                    textLabels.addElement(new TextElement(lat, lon, (byte) (side ? 1 : 0), capitalizeWords(roadName)));
                    // getRoadObjects checks this list before calling, so each road name gets at
                    // most one label per query.
                    roadNames.addElement(roadName);
                    break;
                }
            }
            // The distance and point carry over to the next iteration. The distance is
            // Float.MAX_VALUE when there were no segments.
            first = bestT;
            prev = pp;
        }
    } // addRoadName
    
    /**
     * Fills roads with styled RoadElements from Transportation0 items that meet the query box, and
     * extends map by every point read. When route nodes are given, it also adds labels to texts.
     * Roads are gathered, sorted and only then appended, so a failure leaves roads unchanged while
     * texts may already hold labels.
     */
    public void getRoadObjects(BoundingBox map, BoundingBox query, String layerId, Vector roads, Vector texts, RouteNode [] allNodes, int fromNode, int toNode, int pixelOffset)
    {
        synchronized (this)
        {
            // Returns with both output vectors untouched when the source is not open.
            if (this.mapFactory == null || this.database == null)
            {
                return;
            }
        }

        try
        {
            GeoDataset layer = this.mapFactory.openFromSource(this.database, "Transportation0");
            float scaleX = (float) layer.getScaleRatio(0);
            float scaleY = (float) layer.getScaleRatio(1);
            // The box is divided by the dataset scale ratios and truncated to integer units.
            // Points read back are multiplied by the same ratios.
            int [] query_max = { (int) (query.maxLatitude / scaleX), (int) (query.maxLongitude / scaleY) };
            int [] query_min = { (int) (query.minLatitude / scaleX), (int) (query.minLongitude / scaleY) };
            DatasetIterator it;
            synchronized (this)
            {
                it = layer.getIterator(layerId, query_min, query_max, 0);
            }

            // The field indices are looked up once and reused for every row the cursor visits.
            final short nameField = it.getCurrentItem().indexOf("NAME");
            final short funcClassField = it.getCurrentItem().indexOf("FUNC_CLASS");

            final PointArray pointArray = new PointArray();
            final IntList endArray = new IntList();
            Vector tmpRoads = new Vector();
            Vector tmpRoadNames = new Vector();
            GeoCursor cursor = it.getCursor();
            while (it.advance(cursor))
            {
                String roadName = cursor.getMember(nameField).getString();
                int data = cursor.getMember(funcClassField).getInt();
                int code = 0;
                // Maps the functional class to the style byte passed to RoadElement. Classes 3 and
                // 4 share a code, and unknown classes fall back to the class 0 code.
                switch (data)
                {
                case 0:
                    code = 0x11;
                    break;
                case 1:
                    code = 0x21;
                    break;
                case 2:
                    code = 0x31;
                    break;

                case 3:
                    code = 0x22;
                    break;

                case 4:
                    code = 0x22;
                    break;

                case 5:
                    code =  0x33;
                    break;

                case 6:
                    code = 0x43;
                    break;

                case 7:
                    code = 0x53;
                    break;

                default:
                    code = 0x11;
                }

                // endArray holds the exclusive end index of each part, and a part starts where the
                // previous one ended. For example, ends [4,7] mean points 0-3 and 4-6.
                cursor.readPath(pointArray, endArray);

                final int paths = endArray.getSize();
                for (int i = 0; i < paths; ++i)
                {
                    int token = (i == 0 ? 0 : endArray.get(i - 1));
                    int pathEnd = endArray.get(i);
                    // Create points of path
                    if (pathEnd - token > 0)
                    {
                        // token itself is advanced by the inner loop, walking the part's points.
                        GeoPoint [] rpp = new GeoPoint[pathEnd - token];
                        float coordinates[] = new float[(pathEnd - token) * 2];
                        for (int idx = 0 ; token < pathEnd; ++token, ++idx)
                        {
                            GeoPoint p = new GeoPoint(pointArray.getY(token) * scaleY, pointArray.getX(token) * scaleX);
                            rpp[idx] = p;
                            coordinates[idx * 2] = p.latitude;
                            coordinates[idx * 2 + 1] = p.longitude;
                            map.extend(p);
                        }

                        // Labels need route nodes and a name longer than one character that has
                        // not been labeled yet in this call.
                        if (allNodes != null && roadName != null && roadName.length() > 1 && !tmpRoadNames.contains(roadName))
                        {
                            addRoadName(pixelOffset, tmpRoadNames, texts, roadName, rpp, fromNode, toNode, allNodes);
                        }

                        RoadElement road = new RoadElement(coordinates, (byte) code);
                        // Offsets are computed per element before the batch is sorted.
                        road.computeOffsets();
                        tmpRoads.addElement(road);
                    }
                }
            }
            Utils.sortVector(tmpRoads, 0);
            int n = tmpRoads.size();
            for (int i = 0; i < n; ++i)
            {
                roads.addElement(tmpRoads.elementAt(i));
            }
        }
        catch (Throwable e)
        {
            AppServices.logger.logError("Get road objects failed", e);
        }
    } //getRoadObjects
    
    /**
     * Reads polygons from the Base0 dataset and triangulates them. Each triangle becomes a
     * RoadElement with the render byte as its style. Only the first part of each path is used.
     */
    public void getMapObjects(BoundingBox map, BoundingBox query, String layerId, int render, Vector mapObjects)
    {
        synchronized (this)
        {
            if (this.mapFactory == null || this.database == null)
            {
                return;
            }
        }

        try
        {
            GeoDataset layer = this.mapFactory.openFromSource(this.database, "Base0");
            float scaleX = (float) layer.getScaleRatio(0);
            float scaleY = (float) layer.getScaleRatio(1);
            int [] query_max = { (int) (query.maxLatitude / scaleX), (int) (query.maxLongitude / scaleY) };
            int [] query_min = { (int) (query.minLatitude / scaleX), (int) (query.minLongitude / scaleY) };
            DatasetIterator it;
            synchronized (this)
            {
                it = layer.getIterator(layerId, query_min, query_max, 0);
            }

            final PointArray pointArray = new PointArray();
            final IntList endArray = new IntList();
            GeoCursor cursor = it.getCursor();
            while (it.advance(cursor))
            {
                cursor.readPath(pointArray, endArray);

                // Only the first part of each path is used.
                final int parts = endArray.getSize();
                // The loop runs at most once, and only when the path has at least one part.
                for (int i = 0; i <= 0 && parts > 0; ++i)
                {
                    int startToken = (i == 0 ? 0 : endArray.get(i - 1));
                    int endToken = endArray.get(i);
                    if (endToken > startToken)
                    {
                        // Don't include dup points
                        if (pointArray.getX(endToken - 1) == pointArray.getX(startToken)
                            && pointArray.getY(endToken - 1) == pointArray.getY(startToken))
                        {
                            endToken--;
                        }
                    }
                    
                    // At least three distinct points are needed to form a triangle.
                    if (endToken - startToken > 2)
                    {
                        float coordinates[] = new float[2 * (endToken - startToken)];
                        int idx = 0;
                        while (startToken < endToken)
                        {
                            GeoPoint p = new GeoPoint(pointArray.getY(startToken) * scaleY, pointArray.getX(startToken) * scaleX);
                            coordinates[idx * 2] = p.latitude;
                            coordinates[idx * 2 + 1] = p.longitude;
                            map.extend(p);
                            startToken++;
                            idx++;
                        }
                        Vector triangles = PolygonTriangulator.triangulate(coordinates);
                        final int num = triangles.size();
                        for (int k = 0; k < num; ++k)
                        {
                            // Each element of triangles is a float coordinate array.
                            mapObjects.addElement(new RoadElement((float[]) triangles.elementAt(k), (byte) render));
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            AppServices.logger.log("Get map objects failed; " + e.getMessage());
        }
    } //getMapObjects
    
    /**
     * Returns the first non-empty attribute value, word-cased, among items of geoType near xyPos.
     * Returns "" when nothing matches or an exception is caught. The field index comes from the
     * geoName item when one is given, otherwise from the geoType item.
     */
    private String queryGeoAttribute(GeoDataset geoDataset, String geoType, 
            String geoName, String attributeName, int [] query_min, int [] query_max, 
            int [] xyPos)
    {
        String info = "";
        try
        {
            String layerId = geoName;
            if (layerId == null) {
                layerId = geoType;
            }
            short field = geoDataset.getItemByName(layerId).indexOf(attributeName);
            DatasetIterator it;
            synchronized (this)
            {
                // The proximity filter uses the fixed SEARCH_DISTANCE around xyPos, whatever the
                // size of the box passed in.
                it = new ProximityFilter(geoDataset.getIterator(geoType, query_min, query_max, 0), xyPos, HybridMap.SEARCH_DISTANCE);
            }
            GeoCursor cursor = it.getCursor();
            // capitalizeWords turns null into "", so an item with no value keeps the loop going.
            while (it.advance(cursor) && info.length() == 0)
            {
                info = cursor.getMember(field).getString();
                info = HybridMap.capitalizeWords(info);
            }
        }
        catch (Exception e)
        {
            AppServices.logger.log("Get geo attribute failed; " + e.getMessage());
        }
        return info;
    } // queryGeoAttribute

    /**
     * In the same integer units as the micro-degree positions that getAddress builds.
     */
    private static final int SEARCH_DISTANCE = 15;
    
    /**
     * Fills an Address for a coordinate, starting with the street from Transportation0 and then
     * the remaining fields from Base0. On failure or with no open source, it returns the fields
     * set so far, which may be none.
     */
    public Address getAddress(GeoPoint coordinate)
    {
        Address address = new Address();
        synchronized (this)
        {
            if (this.mapFactory == null || this.database == null)
            {
                return address;
            }
        }

        // Here index 0 holds longitude and index 1 holds latitude, both in micro-degrees.
        final int [] xy = { coordinate.getLongitudeMicro(), coordinate.getLatitudeMicro() };
        int [] query_max = new int[2];
        int [] query_min = new int[2];
        try
        {
            GeoDataset geoDataset;
            String layer = null;
            String geoName = null;
            String attributeName = null;
            int i = 0;
            int searchDistance = HybridMap.SEARCH_DISTANCE;
            geoDataset = this.mapFactory.openFromSource(this.database, "Transportation0");
            // Up to five attempts, with box half-widths of 15, 25, 35, 45 and 55 units.
            while (i < 5)
            {
                query_max[0] = xy[0] + searchDistance;
                query_max[1] = xy[1] + searchDistance;
                query_min[0] = xy[0] - searchDistance;
                query_min[1] = xy[1] - searchDistance;
                layer = "Road";
                geoName = null;
                attributeName = "NAME";
                String street = queryGeoAttribute(geoDataset, layer, geoName, attributeName, query_min, query_max, xy);
                address.setStreet(street);
                if (address.getStreet() != null)
                {
                    // Found, store data
                    break;
                }
                i++;
                searchDistance += 10;
            }
            // The remaining lookups reuse the box from the last street attempt: either the one
            // that matched or the widest one.
            geoName = null;
            geoDataset = this.mapFactory.openFromSource(this.database, "Base0");
            layer = "City";
            attributeName = "NAME";
            String city = queryGeoAttribute(geoDataset, layer, geoName, attributeName, query_min, query_max, xy);
            address.setCity(city);
            layer = "AdminArea";
            attributeName = "COUNTRY";
            String region = queryGeoAttribute(geoDataset, layer, geoName, attributeName, query_min, query_max, xy);
            address.setRegion(region);
            layer = "AdminArea";
            attributeName = "STATE";
            String countryCode = queryGeoAttribute(geoDataset, layer, geoName, attributeName, query_min, query_max, xy);
            address.setCountryCode(countryCode);
            
            // The district is read from LandUseA items, using the NAME field index resolved
            // through the City item.
            String district = "LandUseA";
            geoName = "City";
            attributeName = "NAME";
            district = queryGeoAttribute(geoDataset, district, geoName, attributeName, query_min, query_max, xy);
            address.setDistrict(district);
        }
        catch (RuntimeException e)
        {
            // Fields set before the exception stay in the returned address.
            AppServices.logger.log("Failed to get get address, " + e.getMessage());
        }
        catch (ConfigException e)
        {
            AppServices.logger.log("Failed to get get address, bad configuration, " + e.getMessage());
        }
        return address;
    }
    

    @Override
    public void onFailure(Object event, Object key, Object detail, String message)
    {
        AppServices.logger.log("Hybrid map creation error: " + event + " " + key + " " + detail + " " + message);
    }

    @Override
    public void onEvent(Object event, Object key, Object detail, Object data)
    {
        AppServices.logger.log("Hybrid map creation event: " + event + " " + key + " " + detail + " " + data);
    }

    /**
     * Disables the feature in settings, so a later waitUntilReady does not start initDatabase. The
     * handler gets the same code as on success, so its receiver has to check hasMap.
     */
    @Override
    public void onError(Exception e)
    {
        // This is called when an error occurs when creating the map.
        AppServices.logger.log("Error creating hybrid map " + e);
        HybridSettings.setEnabled(false);
        if (this.handler != null)
        {
            this.handler.sendEmptyMessage(6);
        }
    }

    /**
     * The map is stored and its layers are prepared here. drawMap uses it only once the placer
     * also exists.
     */
    @Override
    public void onLoaded(GeoMap map)
    {
        // This function is called when the loading of the hybrid map finished
        // with success. The map is not rendered, only loaded.
        AppServices.logger.log("Hybrid map created");
        this.hybridMap = map;

        // Activate all layers
        int n = this.hybridMap.layerCount();
        for (int i = 0; i < n; ++i)
        {
            // Each layer is switched to synchronous mode before any drawing uses it.
            this.hybridMap.getLayer(i).setSynchronous(true);
        }
        if (this.handler != null)
        {
            this.handler.sendEmptyMessage(6);
        }
        // Elapsed time is measured from the latest initDatabase start. If initDatabase never ran,
        // startTime is still 0.
        AppServices.logger.log("Hybrid map database initialized in " + (System.currentTimeMillis() - this.startTime) + " ms");
    }

    /**
     * Only messages sent after this call are received, so the handler has to be set before loading
     * ends.
     */
    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * True after a successful onLoaded, whatever the state of the database source.
     */
    public boolean hasMap()
    {
        return this.hybridMap != null;
    }
    
}
