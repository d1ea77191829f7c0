/*
 * Builds and owns textured ribbon meshes for traffic lines. Each buildGeometry call turns the
 * sections of one type code into one mesh: it projects line points into Mercator space relative to
 * origin, then widens each polyline into a strip of quads. createBuffers later moves each mesh's
 * client-side buffers into GL buffer objects and stores their ids in the mesh handle fields.
 * release deletes those buffers through a callable posted to the renderer. The constructor loads
 * the texture once, and update scrolls textureOffset each frame so the texture appears to move
 * along the lines.
 */
package se.pridatra.android.client.opengl.objects;

import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.opengl.DrawableMesh;
import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.GlBuffers;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.opengl.config.GL2Renderer;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.model.GeoPoint;
import se.pridatra.tiles.OffsetLine;
import se.pridatra.tiles.Section;

/**
 * Holds the traffic line meshes for one named map object, each a textured ribbon built from
 * sections. The texture offset in textureOffset scrolls at the given speed.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class TrafficLineContainer extends MapObjectBase
{
    // Zoom used by the most recent buildGeometry call, both for offsetting lines and for
    // projecting points.
    public float zoom;
    // Set from the first line point that buildGeometry meets and never reset, so every mesh in
    // this container shares one reference point and later builds reuse it.
    public GeoPoint origin = null;
    public float speed = 0;
    // Texture scroll position advanced by update and pulled back by subtracting 1 once it passes
    // 1.
    public float textureOffset = 0;

    public boolean linesVisible = true;
    // Gets one mesh per buildGeometry call that produced at least two vertices; getSegments hands
    // out this live list.
    ArrayList<DrawableMesh> segments = new ArrayList<DrawableMesh>();
    
    private GLEngine renderer = null;
    private RecyclableBitmap texture;
    // RGBA of the last matching section handled by buildGeometry, white until then; read out
    // through getColor.
    private float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
    
    // Changed only through select; -1 means no index has been selected.
    private int selectedIndex = -1;
    private boolean selected = false;
    private boolean dirty2 = false;
    
    public TrafficLineContainer(String name, GLEngine renderer, float speed)
    {
        super(name);

        this.renderer = renderer;
        this.speed = speed;

        // The traffic line texture is loaded from a bundled drawable resource, and getTexture
        // returns this same instance.
        RecyclableBitmap texture = RecyclableBitmap.fromResource(R.drawable.traffic_lines);
        if (this.texture != null)
        {
            this.texture.recycleIfOwned();
        }
        this.texture = texture;

        selectedIndex = -1;
        selected = false;
    }

    @Override
    public void update(float deltaT)
    {
        super.update(deltaT);
        
        // textureOffset grows by speed * deltaT * 0.003 and wraps back into roughly [0, 1], so the
        // scrolling texture repeats. With speed 10 and deltaT 16, each frame adds 0.48.
        this.textureOffset += this.speed*deltaT*0.003f;
        // Only one subtraction happens per frame, so a step larger than 1 leaves the offset above
        // 1 for a while; for example 0.9 plus 1.5 gives 1.4.
        if (this.textureOffset > 1)
            this.textureOffset = this.textureOffset - 1;
    }

    
    public int getSelectedIndex()
    {
        return selectedIndex;
    }
    
    // Copies the four RGBA components into the caller's array, or into a new four-element array
    // when null is passed, so callers can reuse one array without touching the internal one; a
    // passed array needs at least four slots.
    public float[] getColor(float[] color)
    {
        if (color == null)
            color = new float[4];
        
        color[0] = this.color[0];
        color[1] = this.color[1];
        color[2] = this.color[2];
        color[3] = this.color[3];
        
        return color;
    }
    
    // Appends one ribbon mesh to segments, built from every line of the sections whose typeCode
    // equals sectiontypeCode; styleId is not read. A null vector, or fewer than two projected
    // points in total, adds nothing. Each point yields two vertices, so a line of m points gives
    // 2m vertices and 2(m-1) triangles.
    public void buildGeometry(Vector sections, int sectiontypeCode, float zoom,
            int styleId)
    {
        if (sections == null)
            return;

        this.zoom = zoom;
        DrawableMesh mesh = new DrawableMesh();
        
        int numVertices = 0;

        // Collect the lines of all sections of the requested type
        ArrayList<ArrayList<Vector3>> allSegments = new ArrayList();
        ArrayList<Integer> allSizes = new ArrayList();

        for (int i = 0, len = sections.size(); i < len; i++)
        {
            Section section = (Section) sections.get(i);

            if (section.typeCode != sectiontypeCode)
                continue;

            // The colour is read from the first line's endIndex as a packed ARGB int. Every
            // matching section overwrites color, so the last one wins, and a section without lines
            // gives black at alpha 0.8.
            int c = section.lines.length > 0 ? section.lines[0].endIndex : 0;
            float r = Color.red(c) / 255.0f;
            float g = Color.green(c) / 255.0f;
            float b = Color.blue(c) / 255.0f;
            
            this.color[0] = r;
            this.color[1] = g;
            this.color[2] = b;
            this.color[3] = 0.8f;

            // Half the magnitude, negated for negative sections, is the sideways offset passed to
            // getOffsetCoordinates; the ribbon width below uses the full magnitude instead.
            float size = (section.magnitude) / 2.0f;

            if (section.negative)
            {
                size = -size;
            }

            for (int j = 0, l = section.lines.length; j < l; j++)
            {
                OffsetLine line = section.lines[j];

                if (this.origin == null)
                {
                    this.origin = new GeoPoint(line.coords[0], line.coords[1]);
                }

                // The returned array alternates latitude and longitude, which the loop reads as
                // coords[k] and coords[k + 1].
                float[] coords = line.getOffsetCoordinates(zoom, size);

                ArrayList<Vector3> result = new ArrayList<Vector3>();

                for (int k = 0, length = coords.length; k < length; k += 2)
                {
                    // x grows with longitude and z falls as Mercator latitude rises, both measured
                    // from origin, so points north of origin get negative z; y stays 0 until
                    // vertices are written at height 0.1.
                    float xpos = NavigationGLEngine.multiply(coords[k + 1], zoom)
                            - NavigationGLEngine.multiply(this.origin.longitude, zoom);
                    float ypos = -NavigationGLEngine.latToMercator(coords[k], zoom)
                            + NavigationGLEngine.latToMercator(this.origin.latitude, zoom);

                    result.add(new Vector3(xpos, 0, ypos));
                }

                numVertices += result.size();
                allSegments.add(result);
                // allSizes stays index-aligned with allSegments, holding one magnitude per
                // projected line; that magnitude becomes the ribbon half-width.
                allSizes.add(section.magnitude);
            }
        }

        // if there's nothing to draw, don't build a mesh
        if (numVertices < 2)
        {
            return;
        }

        // two vertices (x, y, z) per point
        FloatBuffer vertices = GlBuffers
                .allocateFloatBuffer(numVertices * 6);
        // two texture coordinates (u, v) per vertex
        FloatBuffer normals = GlBuffers
                .allocateFloatBuffer(numVertices * 2 * 2);

        int trianglesPerSegment = 2;

        // Two triangles for each gap between consecutive points.
        int facesCount = (numVertices - 1) * trianglesPerSegment;
        ShortBuffer indexBuffer = GlBuffers
                .allocateShortBuffer(facesCount * 3);
        int index = 0;

        Vector3 direction = new Vector3();
        Vector3 perp = new Vector3();
        Vector3 segment = new Vector3();
        Vector3 p1 = new Vector3();
        Vector3 p2 = new Vector3();

        for (int s = 0, n = allSegments.size(); s < n; s++)
        {

            ArrayList<Vector3> mergedSegment = allSegments.get(s);
            int magnitude = allSizes.get(s);

            // The first point is pushed out only along the perpendicular of its outgoing segment.
            // This reads get(1), so each line needs at least two points.
            direction = mergedSegment.get(1)
                    .minus(mergedSegment.get(0), direction);
            // (-z, y, x) turns the direction by a right angle within the x-z plane; for example,
            // direction (1, 0, 0) gives (0, 0, 1).
            perp = new Vector3(-direction.z, direction.y, direction.x);
            perp.normalize();
            perp.scale(magnitude);

            // p1 and p2 are the two edge vertices. Each point writes p1 then p2, so even vertex
            // indices lie on one edge and odd ones on the other.
            p1 = mergedSegment.get(0).plus(perp, p1);
            p2 = mergedSegment.get(0).minus(perp, p2);

            vertices.put(p1.x * 1.0f);
            vertices.put(0.1f);
            vertices.put(p1.z * 1.0f);
            vertices.put(p2.x * 1.0f);
            vertices.put(0.1f);
            vertices.put(p2.z * 1.0f);

            Vector3 nextPerp = new Vector3(0, 0, 0);
            Vector3 prevPerp = new Vector3(0, 0, 0);
            // Covers interior points only; the first and last points are handled outside the loop,
            // so a two-point line skips it.
            for (int i = 1, n2 = mergedSegment.size() - 1; i < n2; i++)
            {
                Vector3 next = mergedSegment.get(i + 1);
                Vector3 current = mergedSegment.get(i);
                Vector3 prev = mergedSegment.get(i - 1);

                direction = next.minus(current, direction);
                nextPerp.set(-direction.z, direction.y, direction.x);
                nextPerp.normalize();

                // combine the perpendiculars of the outgoing and incoming
                // directions for the current point
                direction = current.minus(prev, direction);
                prevPerp.set(-direction.z, direction.y, direction.x);
                prevPerp.normalize();

                // perp is set to the sum of the two unit perpendiculars, so each corner's
                // direction depends only on its incoming and outgoing segments.
                perp.set(nextPerp.x + prevPerp.x, nextPerp.y + prevPerp.y, nextPerp.z + prevPerp.z);
                perp.normalize();
                perp.scale(magnitude);

                p1 = current.plus(perp, p1);
                p2 = current.minus(perp, p2);

                vertices.put(p1.x * 1.0f);
                vertices.put(0.1f);
                vertices.put(p1.z * 1.0f);
                vertices.put(p2.x * 1.0f);
                vertices.put(0.1f);
                vertices.put(p2.z * 1.0f);
            }

            // The last point uses only the perpendicular of its incoming segment, mirroring the
            // first point.
            direction = mergedSegment.get(mergedSegment.size() - 1).minus(
                    mergedSegment.get(mergedSegment.size() - 2), direction);
            perp.set(-direction.z, direction.y, direction.x);
            perp.normalize();
            perp.scale(magnitude);

            p1 = mergedSegment.get(mergedSegment.size() - 1).plus(perp);
            p2 = mergedSegment.get(mergedSegment.size() - 1).minus(perp);

            vertices.put(p1.x * 1.0f);
            vertices.put(0.1f);
            vertices.put(p1.z * 1.0f);
            vertices.put(p2.x * 1.0f);
            vertices.put(0.1f);
            vertices.put(p2.z * 1.0f);

            // u is 0.25 on the p1 edge and 0.5 on the p2 edge, so only that band of the texture
            // width is sampled; v starts at 0 for the first point.
            normals.put(0.25f);
            normals.put(0.00f);
            normals.put(0.50f);
            normals.put(0.00f);

            float distance = 0;
            for (int i = 1, n2 = mergedSegment.size(); i < n2; i++)
            {
                // texture coordinate along the line, scaled by the line width
                distance += mergedSegment.get(i)
                        .minus(mergedSegment.get(i - 1), segment).length()
                        / (magnitude * 4);
                // For magnitude 5, a 40-unit segment adds 40 / 20 = 2 to v, so the texture repeats
                // every 4 times magnitude of length along the line.
                normals.put(0.25f);
                normals.put(distance);
                normals.put(0.50f);
                normals.put(distance);
            }

            // triangle strip written as separate triangles
            for (int i = 0, l = trianglesPerSegment * (mergedSegment.size() - 1); i < l; i++)
            {
                // Triangle i takes vertices i, i+1 and i+2 of this line, so consecutive triangles
                // share an edge. For example, with index 0 a three-point line writes (0,1,2),
                // (1,2,3), (2,3,4) and (3,4,5).
                indexBuffer.put((short) (index + i));
                indexBuffer.put((short) (index + i + 1));
                indexBuffer.put((short) (index + i + 2));
            }

            // Advances by 2(m-1)+2 = 2m, the number of vertices this line wrote, so the next
            // line's indices start at its first vertex.
            index += (trianglesPerSegment * (mergedSegment.size() - 1)) + 2;
        }

        // Each buffer is rewound so it is read from the start.
        vertices.position(0);
        mesh.setVertexBuffer(vertices);

        normals.position(0);
        mesh.setNormalBuffer(normals);

        indexBuffer.position(0);
        mesh.setIndexBuffer(indexBuffer);

        // Each call adds a new mesh and keeps the earlier ones.
        segments.add(mesh);
    }   
    
    public boolean isLinesVisible()
    {
        return linesVisible;
    }
    
    public boolean isSelected()
    {
        return selected;
    }
    
    public RecyclableBitmap getTexture()
    {
        return texture;
    }
    
    public ArrayList<DrawableMesh> getSegments()
    {
        return segments;
    }
    
    // Marks the container selected; nothing in this class clears selected again.
    public void select(int selectedIndex)
    {
        this.selected = true;
        this.selectedIndex = selectedIndex;
    }
    
    /** 
     * Turns buffers into VBOs.
     */
    public void createBuffers()
    {
        // Issues GLES20 calls, so it has to run on the thread that holds the GL context. Each mesh
        // gets three new buffer names, for vertices, texture coordinates and indices.
        int gGL20NavHandles[] = new int[3];
        for (DrawableMesh mesh : this.segments)
        {
            try
            {
                // A mesh already turned into VBOs has null buffers, so a second call logs it and
                // skips it instead of uploading again.
                if (mesh.getVertexBuffer() == null)
                {
                    Log.e("TrafficLineContainer", "Trafficline with null vertices, something must be wrong with the callables.");
                    continue;
                }
                
                GLES20.glGenBuffers(3, gGL20NavHandles, 0);
                GL2Renderer.checkGlError("Failed generating buffers");

                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, gGL20NavHandles[0]);
                // Sizes are in bytes: capacity times 4 for floats and times 2 for shorts, taken
                // from the full capacity.
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.getVertexBuffer().capacity() * 4, mesh.getVertexBuffer(),
                        GLES20.GL_STATIC_DRAW);

                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, gGL20NavHandles[1]);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.getNormalBuffer().capacity() * 4, mesh.getNormalBuffer(),
                        GLES20.GL_STATIC_DRAW);

                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, gGL20NavHandles[2]);
                GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.getIndexBuffer().capacity() * 2,
                        mesh.getIndexBuffer(), GLES20.GL_STATIC_DRAW);
                
                GL2Renderer.checkGlError("Failed binding buffers");
                
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

                // The client-side buffers are dropped after upload, so from here on the mesh is
                // reachable only through the buffer ids.
                mesh.setVertexBuffer(null);
                mesh.setNormalBuffer((FloatBuffer) null);
                mesh.setIndexBuffer((ShortBuffer) null);
                // the VBO ids are kept in the mesh handles
                mesh.programHandle = gGL20NavHandles[0];
                mesh.texCoordHandle = gGL20NavHandles[1];
                // release deletes buffers using these three fields and then resets them to -1.
                mesh.positionHandle = gGL20NavHandles[2];
            }
            catch (Exception e)
            {
                // A failure is logged, and the loop goes on with the next mesh.
                Log.e("NewTrafficLine", "Failed to generate VBOs for " + name, e);
            }
        }
    }

    /** Release OpenGL resources */
    @Override
    public void release()
    {
        // Without a renderer, nothing is released.
        if (renderer != null)
        {
            // The deletion runs inside a Callable handed to renderer.post rather than directly in
            // this method.
            renderer.post(new Callable()
            {
                @Override
                public Object call()
                {
                    // only release resources if they have been initiated
                    int[] buffers = new int[3];
                    for (DrawableMesh mesh : segments)
                    {
                        // Meshes whose handles are -1, as after a previous release, are skipped,
                        // so a second release deletes nothing.
                        if (mesh.programHandle != -1 && mesh.texCoordHandle != -1 && mesh.positionHandle != -1)
                        {
                            try
                            {
                                buffers[0] = mesh.programHandle;
                                buffers[1] = mesh.texCoordHandle;
                                buffers[2] = mesh.positionHandle;
                                
                                GLES20.glDeleteBuffers(buffers.length, buffers, 0);
                                
                                mesh.programHandle = -1;
                                mesh.texCoordHandle = -1;
                                mesh.positionHandle = -1;
                            }
                            catch (Exception e)
                            {
                                Log.e("NewTrafficLine", "Failed to delete VBOs for " + name, e);
                            }
                        }
                    }

                    return null;
                }
            });
        }
    }
}
