package se.pridatra.android.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The triangle strips the hybrid map fills its areas with. */
public class PolygonTriangulatorTest {

    @Test
    public void convexPolygonBecomesOneStripCoveringIt() {
        float[] square = { 0, 0, 4, 0, 4, 4, 0, 4 };
        Vector strips = PolygonTriangulator.triangulate(square);
        assertEquals(1, strips.size());
        assertEquals(8, ((float[]) strips.elementAt(0)).length);
        assertEquals(16f, stripArea(strips), 1e-4f);
    }

    @Test
    public void concavePolygonIsCoveredWithoutFillingItsNotch() {
        // An L: the notch (2..4, 2..4) lies inside the bounding box but outside the polygon.
        float[] l = { 0, 0, 4, 0, 4, 2, 2, 2, 2, 4, 0, 4 };
        Vector strips = PolygonTriangulator.triangulate(l);
        assertEquals(12f, stripArea(strips), 1e-4f);
        for (int s = 0; s < strips.size(); s++) {
            float[] v = (float[]) strips.elementAt(s);
            for (int i = 0; i + 5 < v.length; i += 2) {
                float cx = (v[i] + v[i + 2] + v[i + 4]) / 3, cy = (v[i + 1] + v[i + 3] + v[i + 5]) / 3;
                assertTrue("triangle in the notch at " + cx + "," + cy, !(cx > 2 && cy > 2));
            }
        }
    }

    @Test
    public void crossProductGivesTheTurnAtTheMiddlePoint() {
        assertEquals(1f, PolygonTriangulator.crossProduct(1, 0, 0, 0, 0, 1), 0f);
        assertEquals(-1f, PolygonTriangulator.crossProduct(0, 1, 0, 0, 1, 0), 0f);
        assertEquals(0f, PolygonTriangulator.crossProduct(1, 1, 0, 0, 2, 2), 0f);
    }

    /** Area of all triangles (i, i+1, i+2) of the strips. */
    private static float stripArea(Vector strips) {
        float area = 0;
        for (int s = 0; s < strips.size(); s++) {
            float[] v = (float[]) strips.elementAt(s);
            for (int i = 0; i + 5 < v.length; i += 2) {
                area += Math.abs(PolygonTriangulator.crossProduct(v[i], v[i + 1], v[i + 2], v[i + 3], v[i + 4], v[i + 5])) / 2;
            }
        }
        return area;
    }
}
