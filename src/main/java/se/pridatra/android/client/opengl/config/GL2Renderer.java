/*
 * Renders map scenes with OpenGL ES 2.0 for a GLSurfaceView, using one shader program built in
 * onSurfaceCreated from the two embedded shader sources. On each frame, onDrawFrame clears the
 * screen and passes this renderer, as ObjectVisitor, to the active engine's draw. drawObject is
 * the visitor callback. It builds a model matrix from the object's world transform, then sends the
 * object by type to an inline path, to drawMesh or to drawShape. Every path combines projection,
 * view and model matrices into the single uModelViewMatrix uniform and sets the colour, texture
 * and fake-HDR modes through uniforms, mostly resetting them afterwards so the next object starts
 * from defaults. View and projection come from the engine's camera, and an engine passed to
 * setEngine while another is active only takes over after the current frame.
 */
package se.pridatra.android.client.opengl.config;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.opengl.CameraView;
import se.pridatra.android.client.opengl.DrawableMesh;
import se.pridatra.android.client.opengl.GLES20Fix;
import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.GLGeometry;
import se.pridatra.android.client.opengl.GuidanceGLEngine;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.opengl.objects.Anchor;
import se.pridatra.android.client.opengl.objects.LabelObject;
import se.pridatra.android.client.opengl.objects.MapObjectBase;
import se.pridatra.android.client.opengl.objects.RouteObject;
import se.pridatra.android.client.opengl.objects.TrackedMapObject;
import se.pridatra.android.client.opengl.objects.TrafficLineContainer;
import se.pridatra.android.client.opengl.objects.TrafficLines;
import se.pridatra.android.client.opengl.objects.VectorMap;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.android.client.opengl.render.Rotation;
import se.pridatra.gps.Palette;
import se.pridatra.palette.api.AppServices;

/**
 * Implements both the GLSurfaceView callbacks, which run on the GL thread, and the ObjectVisitor
 * methods drawObject, getEngine and setEngine.
 */
public class GL2Renderer implements GLSurfaceView.Renderer, ObjectVisitor {

    /**
     * Transforms aPosition by the combined matrix and passes colour and texture coordinates
     * through. It subtracts uTextureOffset from the second (v) coordinate so a texture can be
     * scrolled; for example, v = 0.75 with offset 0.25 samples at 0.5.
     */
    private final String vertexShaderSource = 
        "uniform mat4 uModelViewMatrix; \n" +
        "attribute vec2 aTexCoord;      \n" +
        "attribute vec4 aPosition;      \n" +
        "attribute vec4 aColor;         \n" +
        "varying vec4 vColor;           \n" +
        "varying vec2 vTexCoord;        \n" +
        "uniform float uTextureOffset;  \n" +
        "void main(){                                  \n" +
        "  vColor = aColor;                            \n" +
        "  gl_Position = uModelViewMatrix * aPosition; \n" +
        "  vTexCoord = aTexCoord;                      \n" +
        "  vTexCoord[1] -= uTextureOffset;             \n" +
        "}                                             \n";
    
    /**
     * Starts from the vertex colour, or from uObjectColor when uUseObjectColor is 1, and samples
     * the texture only when uUseTexture is positive. With uFakeHDR positive, the colour is doubled
     * and multiplied by the texel, so a 0.5 texel leaves it unchanged (2 × c × 0.5 = c), and
     * texels above 0.9 in all three channels give pure white. With uFakeHDR negative, a texel of
     * 0.8 splits into 0.5 that modulates the colour plus 0.3 added twice, giving c + 0.6 clamped
     * to 1. With uFakeHDR at zero, colour and texel are simply multiplied.
     */
    private final String fragmentShaderSource = 
        "precision mediump float;      \n" +
        "varying vec4 vColor;          \n" +
        "varying vec2 vTexCoord;       \n" +
        "uniform sampler2D sTexture;   \n" +
        "uniform float uUseTexture;    \n" +
        "uniform vec4 uObjectColor;    \n" +
        "uniform int uUseObjectColor;  \n" +
        "uniform int uFakeHDR;         \n" +
        "void main(){                  \n" +
        " vec4 color = vColor;         \n" +
        " if(uUseObjectColor == 1) {   \n" +
        "   color = uObjectColor;      \n" +
        " }                            \n" +
        " if (uUseTexture > 0.0) {     \n" +
        "   if (uFakeHDR > 0) {        \n" +
        "     vec4 texcol = texture2D(sTexture, vTexCoord); \n" +
        "     float alpha = texcol[3] * color[3];   \n" +
        "     color = 2.0 * color * texcol; \n" +
        "     color[3] = alpha;               \n" +
        "     if ((texcol[0] > 0.9)&&(texcol[1] > 0.9)&&(texcol[2] > 0.9)) {        \n" +
        "       color[0] = 1.0;               \n" +       
        "       color[1] = 1.0;               \n" +       
        "       color[2] = 1.0;               \n" +       
        "     }   } else if (uFakeHDR < 0) {        \n" +
        "     vec4 black = vec4(0.0, 0.0, 0.0, 0.0); \n" +       
        "     vec4 gray = vec4(0.5, 0.5, 0.5, 1.0);  \n" +       
        "     vec4 white = vec4(1.0, 1.0, 1.0, 1.0); \n" +       
        "     vec4 ambient;                          \n" +       
        "     vec4 specular;                         \n" +       
        "     float alpha = color[3];                \n" +
        "     ambient = clamp(texture2D(sTexture, vTexCoord), black, gray);      \n" +
        "     specular = (texture2D(sTexture, vTexCoord) - ambient);             \n" +
        "     color = clamp((2.0*color*ambient) + (2.0*specular), black, white); \n" +
        "     color[3] = (ambient[3] * alpha);                                   \n" +
        "   } else {                                                             \n" + 
        "     color *= texture2D(sTexture, vTexCoord);             \n" +
        "   }                           \n" +
        " }                             \n" +
        " gl_FragColor = color;         \n" +
        "}                              \n";

    /**
     * The engine whose objects are drawn and whose camera supplies the view and projection
     * matrices; while it is null, onDrawFrame draws nothing.
     */
    private GLEngine engine;
    /**
     * Replacement queued by setEngine; onDrawFrame swaps it in only after finishing a frame with
     * the current engine.
     */
    private GLEngine pendingEngine;

    private int program;

    /**
     * Attribute and uniform locations of the linked program. They stay 0 until onSurfaceCreated
     * queries them and are refreshed whenever the program is rebuilt.
     */
    private int colorLocation = 0;
    private int texCoordLocation = 0;
    private int textureLocation = 0;
    private int useTextureLocation = 0;
    private int positionLocation = 0;       //attribute vertex coordinates
    private int objectColorLocation = 0;
    private int useObjectColorLocation = 0;
    private int textureOffsetLocation = 0;
    private int fakeHdrLocation = 0;
    private int modelViewLocation = 0;      //Model view matrix, to transform vertices from model space to device space 
                                                        
    private int reserved = 0;
    /**
     * Scratch objects reused for every drawn object so that drawing allocates nothing per object;
     * tempColor is reassigned wherever getColor's result is stored back.
     */
    private float tempColor[] = new float[4];
    private Vector3 offset = new Vector3();
    private Rotation rotation = new Rotation();
    private boolean needsUpdate = true;
    /**
     * Holds projection × view × model, recomputed before every draw call; modelMatrix is reset to
     * identity at the start of each drawObject.
     */
    private float[] modelViewMatrix = new float[16];
    private float[] modelMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private float[] projectionMatrix = new float[16];
    private float[] unusedMatrix = new float[16];
    private float axisLength;
    private float angle;
    private boolean clearWithDepth = false;
    
    /**
     * Static, so all instances share the last surface size; onSurfaceChanged writes it, and an
     * engine swap reuses it.
     */
    public static int width = 0;
    public static int height = 0;
    /**
     * Height divided by width, e.g. 1920 / 1080 = 1.78 on a portrait surface.
     */
    public static float aspectRatio = 0;
    /**
     * Static flag set by requestBackgroundUpdate or by an engine swap and consumed by the next
     * onDrawFrame.
     */
    private static boolean backgroundDirty = false;

    /**
     * When clearWithDepth is true, every clear also includes the extra bit noted in onDrawFrame;
     * colour and depth are cleared either way.
     */
    public GL2Renderer(boolean clearWithDepth) {
        this.clearWithDepth  = clearWithDepth;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (engine==null) return;

        // 0x8000 is GL_COVERAGE_BUFFER_BIT_NV
        GLES20.glClear(clearWithDepth  ? 0x8000 | GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT : GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // The clear colour is changed after this frame's glClear, so the new background first
        // appears on the next frame. Guidance engines take the night colour while
        // Palette.useAltPalette is set; other engines always take the day colour.
        if(backgroundDirty) {
            int clearColor;
            if (engine instanceof GuidanceGLEngine) {
                clearColor=engine.context.getResources().getColor(Palette.useAltPalette ? R.color.COL_MAP_BG_NIGHT : R.color.COL_MAP_BG);
            } else {
                clearColor=engine.context.getResources().getColor(R.color.COL_MAP_BG);
            }
            // Android colour ints are packed ARGB, so the shifts pick out red, green and blue;
            // e.g. 0xFF336699 gives 0.2, 0.4, 0.6. Alpha is forced to 1 instead of being read from
            // the top byte.
            GLES20.glClearColor(((clearColor>>16)&0xFF)/255f, ((clearColor>>8)&0xFF)/255f, ((clearColor>>0)&0xFF)/255f, 1.0f);
            backgroundDirty = false;
        }
        
        // Every textured path binds to unit 0, matching the sTexture sampler value 0 that they
        // set.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        engine.draw(this);

        // Swapping after the frame keeps any one frame from mixing two engines. Re-running
        // onSurfaceChanged with the stored size gives the new engine its view size, blend function
        // and camera matrices. If the pending engine is the current one, nothing happens and the
        // field stays set.
        if(pendingEngine!=null && pendingEngine!=engine) {
            engine = pendingEngine;
            onSurfaceChanged(gl, width, height);
            pendingEngine = null;
            backgroundDirty = true;
        }
        // When the engine's paused flag is set, the camera matrices are recomputed once and the
        // flag is cleared, so the next frame uses the camera's current state.
        if(engine.paused) {
            projectionMatrix = engine.getCamera().computeProjection(width, height);
            viewMatrix = engine.getCamera().computeView(viewMatrix);
            engine.paused = false;
        } 
        
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // These assignments write the static fields, which the engine swap in onDrawFrame relies
        // on.
        this.width  = width;
        this.height = height;
        // New zeroed arrays are created; with an engine present, view and projection are refilled
        // from its camera at the end of this method.
        modelViewMatrix     = new float[16];
        modelMatrix         = new float[16];
        viewMatrix          = new float[16];
        projectionMatrix    = new float[16];
        // The camera screen is 2 units wide and 2 divided by the width/height ratio high. For
        // example, 1080 × 1920 gives 2 × 3.56, keeping the surface's proportions; the float cast
        // avoids integer division.
        CameraView.screenWidth  = 1f * 2;
        CameraView.screenHeight = 1f * 2 / ((float) width / height);
        if (engine != null) {
            engine.setViewSize(width, height);
            // Guidance engines blend with straight alpha, navigation engines with the source
            // colour taken as is (premultiplied alpha). Any other engine type keeps whatever blend
            // function was last set.
            if (engine instanceof GuidanceGLEngine) {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            } else if(engine instanceof NavigationGLEngine) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
        } else {
            AppServices.logger.log("Changing surface size without active engine");
        }
        aspectRatio = 1f * height / width; 
        AppServices.logger.log("aspect ratio (h/w)" + aspectRatio);
        
        GLES20.glClearDepthf(1.0f);
        GLES20.glViewport(0, 0, width, height);
        if(engine!=null) {
            projectionMatrix = engine.getCamera().computeProjection(width, height);
            viewMatrix = engine.getCamera().computeView(viewMatrix);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs for every new EGL context, so after a context loss the shaders, program and
        // locations are built again.
        int[] result = new int[1];
        int vs = compileShader( GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        int fs = compileShader( GLES20.GL_FRAGMENT_SHADER,  fragmentShaderSource);
        
        checkGlError("GL onSurfaceCreated ");
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);

        // Bindings only take effect at link time, so they must precede glLinkProgram; they pin
        // aPosition, aColor and aTexCoord to attributes 0, 1 and 2, which the queries below then
        // return.
        GLES20.glBindAttribLocation(program, 0, "aPosition");
        GLES20.glBindAttribLocation(program, 1, "aColor");
        GLES20.glBindAttribLocation(program, 2, "aTexCoord");

        checkGlError("Error in generating program ");
        GLES20.glLinkProgram(program);
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, result, 0);

        // A failed link logs the info log, deletes the program and throws, so drawing never starts
        // with an unlinked program.
        if (result[0] == GLES20.GL_FALSE) {
            Log.e("GL2Renderer", "Error linking program:");
            Log.e("GL2Renderer", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Error linking program.");
        }
        modelViewLocation       = GLES20.glGetUniformLocation    (program, "uModelViewMatrix");
        positionLocation        = GLES20.glGetAttribLocation     (program, "aPosition");
        colorLocation           = GLES20.glGetAttribLocation     (program, "aColor");
        texCoordLocation        = GLES20.glGetAttribLocation     (program, "aTexCoord");
        textureLocation         = GLES20.glGetUniformLocation    (program, "sTexture");
        useTextureLocation      = GLES20.glGetUniformLocation    (program, "uUseTexture");
        objectColorLocation     = GLES20.glGetUniformLocation    (program, "uObjectColor");
        useObjectColorLocation  = GLES20.glGetUniformLocation    (program, "uUseObjectColor");
        textureOffsetLocation   = GLES20.glGetUniformLocation    (program, "uTextureOffset");
        fakeHdrLocation         = GLES20.glGetUniformLocation    (program, "uFakeHDR");
        // The program stays current from here on, so every later uniform call targets it.
        GLES20.glUseProgram(program);
        
        // Both branches read engine.context, so an engine has to be set before the surface is
        // created.
        int clearColor;
        if (engine instanceof GuidanceGLEngine) {
            clearColor=engine.context.getResources().getColor(Palette.useAltPalette ? R.color.COL_MAP_BG_NIGHT : R.color.COL_MAP_BG);
        } else {
            clearColor=engine.context.getResources().getColor(R.color.COL_MAP_BG);
        }
        GLES20.glClearColor(((clearColor>>16)&0xFF)/255f, ((clearColor>>8)&0xFF)/255f, ((clearColor>>0)&0xFF)/255f, 1.0f);

        GLES20.glClearDepthf(1.0f);
        // Depth testing starts off; LEQUAL is only the comparison used if it gets enabled. Culling
        // is off so triangles of either winding are drawn.
        GLES20.glDisable (GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // Blending stays on for every draw; each path chooses its own blend function.
        GLES20.glEnable(GLES20.GL_BLEND);

        checkGlError("GL onSurfaceCreated after");
    }

    /**
     * Starts from an identity model matrix and builds it by object type. VectorMap,
     * TrafficLineContainer, Anchor, TrafficLines and RouteObject draw and return; LabelObject and
     * every other type end in updateWorldTransform and drawShape.
     */
    @Override
    public final void drawObject(MapObjectBase obj) {
        Matrix.setIdentityM(modelMatrix, 0);

        // Matrix calls post-multiply, so the last call acts on vertices first. Here vertices are
        // scaled, then translated, then rotated, so the translation is turned with the map. The
        // angle is twice acos(w), scaled by the same constant used in every branch, and the axis
        // is x, y, z times axisLength.
        if(obj instanceof VectorMap){
            rotation.set(obj.getWorldMatrix());
            axisLength = (float) Math.sqrt(rotation.x * rotation.x
                    + rotation.y * rotation.y
                    + rotation.z * rotation.z);

            angle = (float) Math.acos(rotation.w) * 2.0f * 57.29578f;

            Matrix.rotateM(modelMatrix, 0, angle, rotation.x * axisLength
                            , rotation.y * axisLength
                            , rotation.z * axisLength);

            offset.set(obj.getWorldTranslation());
            Matrix.translateM(modelMatrix, 0, offset.x, offset.y, offset.z);
            offset.set(obj.getWorldScale());
            Matrix.scaleM(modelMatrix, 0, offset.x, offset.y, offset.z);

            VectorMap vM = (VectorMap) obj;

            GLES20.glUniform4f(objectColorLocation, 1.0f, 1.0f, 1.0f, 1.0f);


            // Up to four meshes are drawn, with null slots skipped; their buffers are passed as
            // client-side Buffers, not buffer objects.
            for (int i = 0; i < 4; i++) {
                if(vM.getMesh(i) != null) {
            
                GLES20.glVertexAttribPointer(positionLocation,
                                             3,
                                             GLES20.GL_FLOAT,
                                             false,
                                             12,
                                             vM.getMesh(i).getVertexBuffer());
                GLES20.glEnableVertexAttribArray(positionLocation);

                // The colour attribute reads four floats per vertex (16-byte stride) from
                // getTexCoordBuffer, so here that buffer holds per-vertex RGBA.
                GLES20.glVertexAttribPointer(colorLocation,
                                             4,
                                             GLES20.GL_FLOAT,
                                             false,
                                             16,
                                             vM.getMesh(i).getTexCoordBuffer());
                GLES20.glEnableVertexAttribArray(colorLocation);

                // Projection × view × model, so vertices go through the model transform first.
                Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
                Matrix.multiplyMM(modelViewMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
                GLES20.glUniformMatrix4fv(modelViewLocation, 1, false, modelViewMatrix, 0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES,
                                      vM.getMesh(i).getIndexCount(),
                                      GLES20.GL_UNSIGNED_SHORT,
                                      vM.getMesh(i).getIndexBuffer());
                }
            }
            // Disabling the arrays and clearing the override flag leaves state at its defaults for
            // the next object; the return skips the generic path.
            GLES20.glDisableVertexAttribArray(positionLocation);
            GLES20.glDisableVertexAttribArray(colorLocation);
            GLES20.glUniform1i(useObjectColorLocation, 0);
            return;
        }

        // Labels are translated, rotated, then scaled, so vertices are scaled, turned about their
        // own origin, then moved into place before the generic drawShape path.
        if (obj instanceof LabelObject) {
            offset.set(obj.getWorldTranslation());
            Matrix.translateM(modelMatrix, 0, offset.x, offset.y, offset.z);
            rotation.set(obj.getWorldMatrix());
            axisLength = (float) Math.sqrt(rotation.x * rotation.x + rotation.y
                    * rotation.y + rotation.z * rotation.z);

            angle = (float) Math.acos(rotation.w) * 2.0f * 57.29578f;

            Matrix.rotateM(modelMatrix, 0, angle, rotation.x * axisLength,
                    rotation.y * axisLength, rotation.z * axisLength);

            offset.set(obj.getWorldScale());
            Matrix.scaleM(modelMatrix, 0, offset.x, offset.y, offset.z);
        } else {
            // Tracked objects of type 9 first get GuidanceGLEngine's smoothed values as the
            // outermost transform: rotation from getSmoothedMatrix and translation from
            // getSmoothedRotation. The object's own transform below then applies inside that
            // frame.
            if (obj instanceof TrackedMapObject
                    && ((TrackedMapObject) obj).getType() == 9) {

                rotation.set(GuidanceGLEngine.getSmoothedMatrix());
                offset.set(GuidanceGLEngine.getSmoothedRotation());
                angle = (float) Math.acos(rotation.w) * 2.0f * 57.29578f;
                axisLength = (float) Math.sqrt(rotation.x * rotation.x
                        + rotation.y * rotation.y + rotation.z * rotation.z);
                Matrix.rotateM(modelMatrix, 0, angle, rotation.x * axisLength,
                        rotation.y * axisLength, rotation.z * axisLength);
                Matrix.translateM(modelMatrix, 0, offset.x, offset.y, offset.z);
            }

            // Same translate, rotate, scale order as for labels.
            offset.set(obj.getWorldTranslation());
            Matrix.translateM(modelMatrix, 0, offset.x, offset.y, offset.z);
            rotation.set(obj.getWorldMatrix());

            axisLength = (float) Math.sqrt(rotation.x * rotation.x
                    + rotation.y * rotation.y + rotation.z * rotation.z);
            angle = (float) Math.acos(rotation.w) * 2.0f * 57.29578f;
            Matrix.rotateM(modelMatrix, 0, angle, rotation.x * axisLength,
                    rotation.y * axisLength, rotation.z * axisLength);
            offset.set(obj.getWorldScale());
            Matrix.scaleM(modelMatrix, 0, offset.x, offset.y, offset.z);
            
            // Anchor and TrafficLines each draw one mesh through drawMesh and skip drawShape.
            if (obj instanceof Anchor) {
                DrawableMesh mesh = ((Anchor)obj).getMesh();
                drawMesh(mesh);
                return;
            } else if (obj instanceof TrafficLines) {
                DrawableMesh mesh = ((TrafficLines)obj).getMesh();
                drawMesh(mesh);
                return;
            } else if (obj instanceof TrafficLineContainer) {
                TrafficLineContainer traffic = (TrafficLineContainer)obj;
                // Possibly initiate texture
                if (!traffic.isSelected() && traffic.getTexture() != null) {
                    // A load is scheduled only while no texture is selected and a source exists;
                    // this frame still draws with the current selection.
                    engine.animator.scheduleTextureLoad(traffic);
                }            
                Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
                Matrix.multiplyMM(modelViewMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);         
                GLES20.glUniformMatrix4fv(modelViewLocation, 1, false, modelViewMatrix, 0);
                // One colour from the container overrides the vertex colour for every segment.
                tempColor = traffic.getColor(tempColor);
                GLES20.glUniform4f(objectColorLocation, tempColor[0], tempColor[1], tempColor[2], tempColor[3]);
                GLES20.glUniform1i(useObjectColorLocation, 1);
                // The value of getSelectedIndex is bound as the texture name and sampled with fake
                // HDR and straight-alpha blending.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, traffic.getSelectedIndex());
                GLES20.glUniform1f(useTextureLocation, 1.0f);
                // textureOffset scrolls the v coordinate in the vertex shader, which animates the
                // texture along the traffic line.
                GLES20.glUniform1f(textureOffsetLocation, traffic.textureOffset);
                GLES20.glUniform1i(fakeHdrLocation, 1);
                GLES20.glUniform1i(textureLocation, 0);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                // Each segment draws from buffer objects: programHandle holds 3-float positions,
                // texCoordHandle holds 2-float texture coordinates and positionHandle holds
                // unsigned-short indices, so every pointer offset is 0 into the bound buffer.
                for(int i=0, size = traffic.getSegments().size(); i < size; i++) {
                    DrawableMesh m = traffic.getSegments().get(i);
                    GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, m.programHandle);
                    GLES20.glEnableVertexAttribArray(positionLocation);
                    GLES20Fix.vertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 12, 0);
                    assert m.getDrawMode() == 0;
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, m.texCoordHandle);
                    GLES20.glEnableVertexAttribArray(texCoordLocation);
                    GLES20Fix.vertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, 0);
                    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, m.positionHandle);
                    GLES20Fix.drawIndexedElements(GLES20.GL_TRIANGLES, m.getIndexCount(), GLES20.GL_UNSIGNED_SHORT, 0);
                    // Unbinding after every segment keeps later draws, which pass client-side
                    // Buffers, from being read against a bound buffer object.
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
                    GLES20.glDisableVertexAttribArray(positionLocation);
                    GLES20.glDisableVertexAttribArray(texCoordLocation);
                }
                // Restores the uniform defaults and the premultiplied blend function that the
                // other paths start from.
                GLES20.glUniform1f(useTextureLocation, 0.0f);
                GLES20.glUniform1i(fakeHdrLocation, 0);
                GLES20.glUniform1f(textureOffsetLocation, 0.0f);
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                GLES20.glUniform1i(useObjectColorLocation, 0);
                return;
                
            } else if (obj instanceof RouteObject) {
                // The optional outline is drawn first so the route mesh lands on top of it; the
                // route mesh has no null check and must exist.
                DrawableMesh mesh = ((RouteObject)obj).getOutlineMesh();                       
                if(mesh != null) drawMesh(mesh);
                DrawableMesh routeMesh = ((RouteObject)obj).getRouteMesh();
                drawMesh(routeMesh);
                return;
            }
        }

        // The object computes its world geometry, which is drawn with the model matrix built
        // above.
        GLGeometry geo = obj.updateWorldTransform();
        drawShape(geo);
    } // drawObject
    
    private void drawShape(GLGeometry shape) {
        
        // A texture is needed unless the shape is textured and its id still names a live GL
        // texture, so one lost with its context is reloaded. The load is scheduled only when a
        // source exists, and this draw goes ahead anyway.
        boolean needsTexture = true; 
        if (shape.isTextured()) {
            needsTexture = !GLES20.glIsTexture(shape.getTextureId());
        }
        
        if (needsTexture && shape.getTexture() != null) {
            engine.animator.scheduleTextureLoad(shape);
        }
        
        

        GLES20.glUniform1i(useObjectColorLocation, 0);

        GLES20.glVertexAttribPointer(positionLocation,
                                     3,
                                     GLES20.GL_FLOAT,
                                     false,
                                     12,
                                     shape.getVertexBuffer());
        GLES20.glEnableVertexAttribArray(positionLocation);
        
        // Hidden shapes blend with straight alpha, all others with premultiplied alpha.
        if(shape.isHidden()) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        
        // A colour source is chosen only for depth-tested shapes. Otherwise the override is off
        // and the colour array disabled, so aColor's constant current value is used.
        if(shape.isDepthTest()) {

            // Blended alpha
            if (shape.isBlendEnabled()) {
                
                shape.getColor(tempColor);
                
                // Blended shapes put their alpha into all four channels; e.g. (0.2, 0.4, 0.6, 0.5)
                // becomes (0.5, 0.5, 0.5, 0.5).
                GLES20.glUniform4f(objectColorLocation, tempColor[3], tempColor[3], 
                    tempColor[3], tempColor[3]);
                
                GLES20.glUniform1i(useObjectColorLocation, 1);
                                
            } else { 
                
                // Per-vertex RGBA is used when the shape has it; otherwise the flat colour from
                // getColor is used.
                if (shape.getTexCoordBuffer() != null) {
                    GLES20.glVertexAttribPointer(colorLocation,
                                                 4,
                                                 GLES20.GL_FLOAT,
                                                 false,
                                                 16,
                                                 shape.getTexCoordBuffer());
                    GLES20.glEnableVertexAttribArray(colorLocation);
                } else {
                    shape.getColor(tempColor);

                    GLES20.glUniform4f(objectColorLocation, tempColor[0], 
                        tempColor[1], tempColor[2], tempColor[3]);
                    GLES20.glUniform1i(useObjectColorLocation, 1);
                }

            } 
            
        }

        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(modelViewMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
        GLES20.glUniformMatrix4fv(modelViewLocation, 1, false, modelViewMatrix, 0);

        // Flag 0 draws indexed triangles with unsigned-byte indices, so it reaches at most 256
        // vertices. Flag 1 draws a closed loop and flag 2 an open strip over all vertices; any
        // other flag draws nothing but still cleans up.
        switch (shape.getFlag()) {
            case 0:
                // A texture is bound only when the shape is textured and has a normal buffer,
                // which supplies the 2-float texture coordinates.
                if (shape.isTextured()) {
                    if (shape.getNormalBuffer() != null) {
                        GLES20.glVertexAttribPointer(texCoordLocation, 2, 
                            GLES20.GL_FLOAT, false, 8, shape.getNormalBuffer());
                        GLES20.glEnableVertexAttribArray(texCoordLocation);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shape.getTextureId());
                        GLES20.glUniform1f(useTextureLocation, 1.0f);
                        GLES20.glUniform1i(textureLocation, 0);
                    }
                }
                GLES20.glDrawElements(GLES20.GL_TRIANGLES,
                                      shape.getIndexCount(),
                                      GLES20.GL_UNSIGNED_BYTE,
                                      shape.getIndexBuffer());
                break;
            case 1:
                GLES20.glLineWidth(shape.getLineWidth());
                GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, shape.getVertexCount());
                break;
            case 2:
                GLES20.glLineWidth(shape.getLineWidth());
                GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, shape.getVertexCount());
                break;
            default:
                break;
        }
        // drawShape never sets uFakeHDR or uTextureOffset; it relies on the other paths having
        // left them at 0.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(colorLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glUniform1i(useObjectColorLocation, 0);
        GLES20.glUniform1f(useTextureLocation, 0.0f);
    } // drawShape
        
    /**
     * Draws one DrawableMesh with client-side buffers, like drawShape but with unsigned-short
     * indices (up to 65536 vertices). Here isUploaded picks the blend function, isVisible gates
     * the colour choice and isDirty selects the alpha-only colour.
     */
    private void drawMesh(DrawableMesh mesh) {
        
        boolean needsTexture = true;
        
        // The texture check and scheduling follow the same rule as in drawShape, with
        // isTextureIdSet and getSource in place of isTextured and getTexture.
        if (mesh.isTextureIdSet()) {
           needsTexture = !GLES20.glIsTexture(mesh.getTextureId());
        }
        
        if (needsTexture && mesh.getSource() != null) {
            // Schedule texture load
            engine.animator.scheduleTextureLoad(mesh);
        }

        GLES20.glUniform1i(useObjectColorLocation, 0);
        GLES20.glVertexAttribPointer(positionLocation,
                                     3,
                                     GLES20.GL_FLOAT,
                                     false,
                                     12,
                                     mesh.getVertexBuffer());
        GLES20.glEnableVertexAttribArray(positionLocation);
        if(mesh.isUploaded()) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        // Colour is chosen as in drawShape: dirty meshes spread their alpha over all four
        // channels, others use per-vertex RGBA or the flat colour. When not visible, no colour
        // source is set.
        if(mesh.isVisible()) {

            // Blended alpha texture
            if(mesh.isDirty()) {
                tempColor = mesh.getColor(tempColor);
                GLES20.glUniform4f(objectColorLocation, tempColor[3], tempColor[3], 
                    tempColor[3], tempColor[3]);
                GLES20.glUniform1i(useObjectColorLocation, 1);
            }
            else { // Normal texture

                if (mesh.getTexCoordBuffer() != null) {
                    GLES20.glVertexAttribPointer(colorLocation,
                                                 4,
                                                 GLES20.GL_FLOAT,
                                                 false,
                                                 16,
                                                 mesh.getTexCoordBuffer());
                    GLES20.glEnableVertexAttribArray(colorLocation);
                } else {
                    tempColor = mesh.getColor(tempColor);
                    GLES20.glUniform4f(objectColorLocation, tempColor[0], 
                            tempColor[1], tempColor[2], tempColor[3]);
                    GLES20.glUniform1i(useObjectColorLocation, 1);
                }
            }
        }
        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(modelViewMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);

        GLES20.glUniformMatrix4fv(modelViewLocation, 1, false, modelViewMatrix, 0);

        // Mode 0 draws indexed triangles, mode 1 a closed line loop, mode 2 an open line strip;
        // other modes draw nothing.
        switch (mesh.getDrawMode()) {
            case 0:
                if (mesh.isTextureIdSet()) {
                    if (mesh.getNormalBuffer() != null) {
                        // For textured triangles, mesh.depth feeds uTextureOffset to scroll the v
                        // coordinate, fake HDR is switched on, and the premultiplied blend
                        // replaces the one chosen above.
                        GLES20.glVertexAttribPointer(texCoordLocation, 2, 
                            GLES20.GL_FLOAT, false, 8, mesh.getNormalBuffer());
                        GLES20.glEnableVertexAttribArray(texCoordLocation);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mesh.getTextureId());
                        GLES20.glUniform1f(useTextureLocation, 1.0f);
                        GLES20.glUniform1f(textureOffsetLocation, mesh.depth);
                        GLES20.glUniform1i(fakeHdrLocation, 1);
                        GLES20.glUniform1i(textureLocation, 0);
                        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    }
                }
                GLES20.glDrawElements(GLES20.GL_TRIANGLES,
                                      mesh.getIndexCount(),
                                      GLES20.GL_UNSIGNED_SHORT,
                                      mesh.getIndexBuffer());
                
                // Fake HDR, the texture flag, the override colour and the scroll are reset only
                // after triangle draws. Line modes never set them.
                GLES20.glUniform1i(fakeHdrLocation, 0);
                GLES20.glUniform1i(useObjectColorLocation, 0);
                GLES20.glUniform1f(textureOffsetLocation, 0);
                GLES20.glUniform1f(useTextureLocation, 0.0f);
                break;
            case 1:
                GLES20.glLineWidth(mesh.getLineWidth());
                GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, mesh.getVertexCount());
                break;
            case 2:
                GLES20.glLineWidth(mesh.getLineWidth());
                GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, mesh.getVertexCount());
                break;
            default:
                break;
        }
        // uUseTexture is not reset here; only mode 0 sets it, and that mode already resets it.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(colorLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glUniform1i(useObjectColorLocation, 0);

    } // drawMesh
    
    /**
     * glGetError returns and clears one error flag per call, and this method only logs it, so
     * callers carry on after a failure.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e("GL2Renderer", "GLPrintError " + op + " Error: " + GLU.gluErrorString(error) + " " + error);
        }
    }
    
    @Override
    public final GLEngine getEngine() {
        return engine;
    }

    /**
     * Static, so the request reaches whichever renderer draws the next frame.
     */
    public static void requestBackgroundUpdate() {
        backgroundDirty = true;
    }
    
    /**
     * The first engine is installed at once. Later ones wait in pendingEngine until the current
     * frame ends, and a second call before then replaces the queued one.
     */
    @Override
    public final void setEngine(GLEngine engine) {
        if(this.engine == null) {
            this.engine = engine;
        } else {
            this.pendingEngine = engine;
        }
    }

    public static void releaseResources() {
    }

    /**
     * Returns the shader handle, or 0 without compiling when glCreateShader fails. A compile
     * failure logs the info log, deletes the shader and throws.
     */
    private int compileShader(int type, String source) {

        int[] result = new int[1];
        int shader = 0;

        shader = GLES20.glCreateShader(type);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, result, 0);

            if (result[0] == GLES20.GL_FALSE) {
                Log.e("GL2Renderer", shaderTypeName(type) + " "
                      + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);

                throw new RuntimeException("Error compiling "
                                           + shaderTypeName(type));
            } else {
                Log.d("GL2Renderer", "Succesfully compiled "
                        + shaderTypeName(type));
            }
        }

        return shader;
    }

    private static String shaderTypeName(int shaderType) {
        // Every type other than the vertex shader is labelled as a fragment shader.
        return shaderType == GLES20.GL_VERTEX_SHADER ? "Vertex shader" : "Fragment shader";
    }

}
