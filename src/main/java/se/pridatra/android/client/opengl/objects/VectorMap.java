/*
 * Turns one map tile's elements into up to four coloured triangle meshes, one per layer, plus a
 * node of street-name labels. build first resets the per-layer vertex, index and colour lists.
 * addGeometry then appends each road, symbol and route polygon to the layer picked by its colour
 * code. Finally uploadLayer converts each layer into origin-relative buffers on a DrawableMesh.
 * The lists are set to null after upload, so addGeometry only works between build's reset and its
 * upload step.
 */
package se.pridatra.android.client.opengl.objects;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import se.pridatra.android.client.opengl.DrawableMesh;
import se.pridatra.android.client.opengl.GlBuffers;
import se.pridatra.android.client.opengl.GuidanceGLEngine;
import se.pridatra.android.client.opengl.config.GL2Renderer;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.android.client.gps.RouteGeometry;
import se.pridatra.gps.Core;
import se.pridatra.gps.Palette;
import se.pridatra.palette.api.AppServices;
import se.pridatra.map.cache.element.TileContent;
import se.pridatra.map.cache.element.RoadElement;
import se.pridatra.map.cache.element.StyledPath;
import se.pridatra.map.cache.element.SymbolElement;
import se.pridatra.map.cache.element.TextElement;
import se.pridatra.route.guide.Route;

public final class VectorMap extends MapObjectBase {
    private TileContent map;
    /**
     * Per-layer scratch lists, indexed 0 to 3 as chosen by addGeometry: three floats per vertex,
     * three shorts per triangle and four floats per vertex colour.
     */
    private List<Float>[] vertexLists = new ArrayList[4];
    private List<Short>[] indexLists = new ArrayList[4];
    private List<Float>[] colorLists = new ArrayList[4];
    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;
    private FloatBuffer colorBuffer;
    /**
     * Added to the colour code when reading Palette.activeColors; nothing in this class changes it
     * from 0.
     */
    private int styleOffset = 0;
    /**
     * One mesh per layer, null when that layer had no vertices in the last upload.
     */
    private DrawableMesh[] meshes = new DrawableMesh[4];
    /**
     * Kept across calls to build, so label spacing is also checked against labels added by earlier
     * builds.
     */
    private Node labels = new Node("Street Names");
    private boolean built = false;
    public VectorMap(TileContent map) {
        super("VectorMap");
        this.map = map;
    }
    public TileContent getMap() {
        return map;
    }
    /**
     * origin is subtracted from the x and y of every vertex and label before they are scaled by
     * 1000.
     */
    public void build(Vector3 origin) {
        // reset the per-layer lists
        for (int i = 0; i < 4; i++) {
            vertexLists[i] = new ArrayList();
            indexLists[i] = new ArrayList();
            colorLists[i] = new ArrayList();
        }
        if (map != null) {
            // With no elements the method returns before uploading, so meshes keep their previous
            // contents; a null map instead uploads four empty layers and clears every mesh.
            if (map.elements == null) {
                AppServices.logger.log("Map has not hatched!");
                return;
            }
            
            for (Object element : map.elements) {
                if (element instanceof RoadElement) {                    
                    RoadElement road = (RoadElement)element;
                    
                    // Type 11 roads add only their inner line. Other roads add the outline first
                    // and then the inner line, so the outline's triangles come earlier in that
                    // layer's index list.
                    if (road.type == 11) {
                        addGeometry(road.innerCoords, road.getRenderCode(), false);    
                    } else {
                        addGeometry(road.outerCoords, road.getOutlineCode(), false);
                        addGeometry(road.innerCoords, road.getRenderCode(), false);
                    }
                }
                else if (element instanceof SymbolElement) {
                    SymbolElement symbolElement = ((SymbolElement) element);
                    // Symbols of type 10 add no geometry.
                    if (symbolElement.symbolType == 10)
                        continue;
                    
                    addGeometry(symbolElement.coords, symbolElement.getIconCode(), false);
                }
                else if (element instanceof TextElement) {
                    int len = labels.getChildCount();
                    boolean add = true;
                    // The label sits at the cos-scaled longitude and the latitude, each minus
                    // origin and times 1000, at height 0.03.
                    FadeInObject label = new FadeInObject((TextElement)element, 5, null);
                    label.setLocalTranslation((float)((GuidanceGLEngine.scaleByCos(((TextElement)element).longitude)- origin.x)*1000.0), 
                            (((TextElement)element).latitude - origin.y)*1000.0f, 0.03f);
                    // skip labels that are close to an existing one
                    for (int i = 0; i < len; i++) {
                        FadeInObject child = (FadeInObject)labels.getChildAt(i);
                        // A label closer than 50 units to any kept label is dropped, so the first
                        // label met in element order wins.
                        if (child.getLocation().distanceTo(label.location) < 50)
                        {
                            add = false;
                            break;
                        }
                    }
                    if (add)
                        labels.addChild(label);
                } 
                else if (element instanceof StyledPath) {
                    AppServices.logger.log("Outlined polygon trying to be created " + (int) ((StyledPath)element).fillStyle);
                }
            }
        
            // The current route's stretch on this tile is added as a polygon with colour code 220,
            // which places it in layer 3; equal start and end indices from findSegment add
            // nothing.
            Route route = Core.getInstance().navigator.getRoute();
            if (route != null) {
                int[] result = RouteGeometry.findSegment(map, route);
                if (result[0] != result[1]) {
                    addGeometry(RouteGeometry.buildPolygon(route.points, result[0], result[1], 0.000018f), 220, false);
                }
            }
        }
        // Every layer is uploaded, including empty ones, which clears their mesh.
        for (int i = 0; i < 4; i++) {
            uploadLayer(origin, i);
        }
    }
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void addGeometry(float[] geometry, int colorCode, boolean selector) {
        if (geometry == null)
            return;
        int layer = 0;
        switch(colorCode)
        {
            case 214:
            case 216:
            case 217:
            case 218:
                layer = 0;
                break;
            case 232:
            case 233:
            case 234:
                layer = 1;
                break;
            // route
            case 220:
                layer = 3;
                break;
            case 225:
            case 226:
            case 227:
                layer = 2;
                break;
        }
        // offset is the vertex count already in the layer, so the new indices point at the
        // vertices appended below.
        int offset = vertexLists[layer].size() / 3;
        int i;
            for (i = 0; i < geometry.length; i += 2)
            {
                // The second value of each pair becomes the cos-scaled x, the first becomes y, and
                // z is 0.
                vertexLists[layer].add((float) GuidanceGLEngine.scaleByCos(geometry[i + 1])); 
                vertexLists[layer].add(geometry[i]);
                vertexLists[layer].add(0f);
            }
            
            // The points are read as a triangle strip, so n points give n-2 triangles (k, k+1,
            // k+2). For example, 4 points with offset 10 give (10,11,12) and (11,12,13); fewer
            // than 3 points give none. The indices are shorts, so a layer's vertex count must stay
            // within the short range.
            int n = (geometry.length/2) - 2;
            for (i = 0; i < n; i++)
            {
                indexLists[layer].add((short) (i + offset));
                indexLists[layer].add((short) (i + offset + 1));
                indexLists[layer].add((short) (i + offset + 2));
            }
            
            // The palette entry is read as 0xRRGGBB. Each point gets the same RGB with alpha 1,
            // giving four floats per vertex to match the vertex count.
            int rgb = Palette.activeColors[styleOffset + colorCode];  
            float[] vec = {((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, ((rgb >> 0) & 0xFF) / 255f};
            i = 0;

            while (true) {
                n = geometry.length / 2;
                
                if (i >= n)
                    break;
                
                colorLists[layer].add(vec[0]);
                colorLists[layer].add(vec[1]);
                colorLists[layer].add(vec[2]);
                colorLists[layer].add(1.0f);

                i += 1;
            }
    }
    
    /**
     * Moves layer i's lists into buffers on a fresh mesh and then sets the lists to null; build
     * creates new lists before they are used again.
     */
    private void uploadLayer(Vector3 origin, int i) {
        int vlen =  vertexLists[i].size();
        int len = vlen;
        // An empty layer clears meshes[i] to null.
        if (len == 0) {
            meshes[i] = null;
            return;
        }
        vertexBuffer = GlBuffers.allocateFloatBuffer(vlen);
        
        for (int k = 0; k < len; k++) {
            
            float vertexPt = vertexLists[i].get(k); 
            // Component 0 of each vertex is shifted by origin.x and component 1 by origin.y; all
            // three are then scaled by 1000, so z stays 0. For example, x 18.07 with origin.x
            // 18.00 becomes about 70.
            if (k % 3 == 0) {
                vertexPt -= origin.x;
            }
            if (k % 3 == 1) {
                vertexPt -= origin.y;
            }
            vertexBuffer.put(1000 * vertexPt);
        }
        vertexBuffer.position(0);
        
        vertexLists[i] = null;
        
        vlen = indexLists[i].size();
        indexBuffer = GlBuffers.allocateShortBuffer(vlen);
        
        len = vlen;
        for (int k = 0; k < len; k++) {
            indexBuffer.put((short) indexLists[i].get(k));
        }
        indexBuffer.position(0);
        indexLists[i] = null;
        
        vlen = colorLists[i].size();
        colorBuffer = GlBuffers.allocateFloatBuffer(vlen);
        len = vlen;
        for (int k = 0; k < len; k++) {
            colorBuffer.put((float)colorLists[i].get(k));
        }
        colorBuffer.position(0);
        colorLists[i] = null;
        
        
        meshes[i] = new DrawableMesh();
        meshes[i].markUploaded(true);
        meshes[i].setVertexBuffer(vertexBuffer);
        meshes[i].setTexCoordBuffer(colorBuffer); // used for color idx
        meshes[i].setIndexBuffer(indexBuffer);
        
        DrawableMesh[] meshes = this.meshes;
        
        GL2Renderer.releaseResources();
        
        // The buffer fields hold a layer only while this method runs; the mesh keeps the
        // references.
        vertexBuffer = null;
        colorBuffer = null;
        indexBuffer = null;
    }
    public Node getLabels() {
        return labels;
    } 
    /**
     * Returns null for a layer that was empty in the last upload; layer must be 0 to 3.
     */
    public DrawableMesh getMesh(int layer) {
        return meshes[layer];
    }
    /**
     * True when every layer mesh is null or has no vertices.
     */
    public boolean isEmpty() {
        for (DrawableMesh mesh : meshes) {
            if (mesh != null && mesh.getVertexCount() > 0) return false;
        }
        return true;
    }
}
