package se.pridatra.android.client.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLU;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.ShowMapActivity;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.GeoPoint;

/** The navigation map's projection and its scale ruler. */
@RunWith(RobolectricTestRunner.class)
public class NavigationMapTest {

    private BaseActivity screen;
    private NavigationGLEngine engine;

    @Before
    public void start() {
        ((Application) RuntimeEnvironment.getApplication()).initCore();
        UserSettings.getInstance().setImperialUnits(false);
        ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class).setup().get();
        screen = map;
        engine = map.navigationEngine;
    }

    @Test
    public void mapPointsGoToTheScreenAndBack() {
        GeoPoint stockholm = new GeoPoint(59.33f, 18.06f);
        UserSettings.getInstance().homeZ = 100000;
        engine.setFocusPoint(stockholm);
        engine.nextPowerOfTwo(2000f);
        float scale = engine.getScale();

        // Centred on the point, the view's centre is the point again (Mercator there and back).
        GeoPoint centre = engine.getCenter();
        assertEquals(stockholm.latitude, centre.latitude, 1e-3f);
        assertEquals(stockholm.longitude, centre.longitude, 1e-3f);

        // 100 pixels north and east of the centre are 100 Mercator pixels and 100 / scale degrees.
        GeoPoint ne = engine.screenToGeo(engine.screenWidth / 2 + 100, engine.screenHeight / 2 - 100, true);
        assertEquals(100f, NavigationGLEngine.latToMercator(ne.latitude, scale)
                - NavigationGLEngine.latToMercator(centre.latitude, scale), 0.5f);
        assertEquals(100f / scale, ne.longitude - centre.longitude, 1e-4f);
    }

    @Test
    public void cameraProjectsAPointAndItsPixelLeadsBackToIt() {
        GLEngine.context = screen;
        GLEngine view3d = GuidanceGLEngine.getInstance();
        CameraView camera = view3d.getCamera();
        camera.setEye(new Vector3(0f, 2f, 3f));
        camera.setTarget(new Vector3(0f, 0f, 0f));
        camera.setUp(new Vector3(0f, 1f, 0f));
        view3d.setViewSize(480, 800);
        float[] projection = camera.computeProjection(480, 800);

        Vector3 point = new Vector3(0f, 1f, -1f);
        Vector3 pixel = view3d.project(point, null);
        Vector3 right = view3d.project(new Vector3(1f, 1f, -1f), null);
        assertTrue(pixel.x > 0 && pixel.x < 480 && pixel.y > 0 && pixel.y < 800);
        assertTrue(right.x > pixel.x);

        // The pixel's ray, from the near plane inwards, passes through the point, closer than a
        // marker's size (0.15). The near plane of 0.00001 leaves the inverse only a few digits, and
        // the far plane lies at infinity: in floats the depth scale rounds to 1.
        float[] near = unproject(pixel, 0f, camera.computeView(new float[16]), projection);
        float[] far = unproject(pixel, 0.99999f, camera.computeView(new float[16]), projection);
        Vector3 a = new Vector3(near[0], near[1], near[2]);
        Vector3 ray = new Vector3(far[0], far[1], far[2]).subtract(a).normalize();
        Vector3 toPoint = point.subtract(a);
        float along = toPoint.x * ray.x + toPoint.y * ray.y + toPoint.z * ray.z;
        assertEquals(0f, toPoint.subtract(new Vector3(ray.x, ray.y, ray.z).scale(along)).length(), 0.05f);
    }

    private static float[] unproject(Vector3 pixel, float depth, float[] view, float[] projection) {
        float[] out = new float[4];
        GLU.gluUnProject(pixel.x, pixel.y, depth, view, 0, projection, 0, new int[] { 0, 0, 480, 800 }, 0, out, 0);
        return new float[] { out[0] / out[3], out[1] / out[3], out[2] / out[3] };
    }

    @Test
    public void rulerRoundsToOneTwoOrFiveOfItsUnit() {
        // At the equator 111240 m are one degree: 50 pixels of map at 10485.76 px/degree are
        // 530 m, shown as 500 m over 47 pixels.
        assertRuler(new GeoPoint(0f, 10f), 10485.76f, "500 m", 47);
        // 50 px at 2621.44 px/degree: 2122 m, shown as 2 km over 47 pixels.
        assertRuler(new GeoPoint(0f, 10f), 2621.44f, "2 km", 47);
        // 265 m round down to 200 m.
        assertRuler(new GeoPoint(0f, 10f), 20971.52f, "200 m", 37);
    }

    private void assertRuler(GeoPoint at, float scale, String label, int pixels) {
        engine.setFocusPoint(at);
        engine.pixelScale = scale;
        engine.targetScale = scale;
        engine.updateScaleBar();
        assertEquals(label, ((TextView) screen.findViewById(R.id.map_ruler_text)).getText().toString());
        assertEquals(pixels, screen.findViewById(R.id.map_ruler).getLayoutParams().width);
    }
}
