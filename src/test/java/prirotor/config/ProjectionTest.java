package prirotor.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import prirotor.PointArray;

/** World to screen and back, as layers project their items. */
public class ProjectionTest {

    /** A 2000 by 1000 unit area centred on (5000, 8000) in a 200 by 100 pixel view. */
    private static MapProjection configure(MapProjection p, double rotation) {
        p.configure(5000, 8000, 2000, 1000, 200, 100, 1, 1, rotation, 90, 1);
        return p;
    }

    private static int[] project(MapProjection p, int x, int y) {
        int[] out = new int[2];
        p.project(new int[] {x, y}, out);
        return out;
    }

    private static int[] unproject(MapProjection p, int x, int y) {
        int[] out = new int[2];
        p.unproject(new int[] {x, y}, out);
        return out;
    }

    @Test
    public void linearProjectionMapsTheAreaOntoTheViewWithYDown() {
        MapProjection p = configure(new LinearProjection(), 0);
        assertArrayEquals(new int[] {100, 50}, project(p, 5000, 8000));
        assertArrayEquals(new int[] {0, 0}, project(p, 4000, 8500));
        assertArrayEquals(new int[] {200, 100}, project(p, 6000, 7500));
        assertArrayEquals(new int[] {5500, 8250}, unproject(p, 150, 25));

        PointArray points = new PointArray(2, 2);
        points.setX(0, 4000);
        points.setY(0, 7500);
        points.setX(1, 5100);
        points.setY(1, 8010);
        p.transform(points);
        assertArrayEquals(new int[] {0, 100, 110, 49}, new int[] {points.getX(0), points.getY(0), points.getX(1), points.getY(1)});

        int[] bounds = new int[4];
        p.getViewport(bounds);
        p.getBounds(bounds);
        assertArrayEquals(new int[] {4000, 7500, 6000, 8500}, bounds);
    }

    @Test
    public void rotatedProjectionTurnsAboutTheViewCentreAndBack() {
        MapProjection p = configure(new RotatedProjection(), 90);
        assertArrayEquals(new int[] {100, 50}, project(p, 5000, 8000));
        // 50 pixels right of the centre turns to 50 pixels above it
        assertArrayEquals(new int[] {100, 0}, project(p, 5500, 8000));
        assertArrayEquals(new int[] {5500, 8000}, unproject(p, 100, 0));

        // the view turned on end covers 500 units either side across and 1000 up and down, to
        // within the unit integer rounding loses
        int[] bounds = new int[4];
        p.getViewport(bounds);
        p.getBounds(bounds);
        int[] expected = {5000 - 500, 8000 - 1000, 5000 + 500, 8000 + 1000};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], bounds[i], 1.0);
        }
    }

    /** An area west of zero whose left edge falls between two units still starts at the view's left edge. */
    @Test
    public void anAreaWestOfZeroStartsAtTheViewsLeftEdge() {
        for (MapProjection p : new MapProjection[] {new LinearProjection(), new RotatedProjection()}) {
            // 20 by 10 units centred on (-50.5, 8000), 10 pixels a unit: the left edge is at -60.5
            p.configure(-50.5, 8000, 20, 10, 200, 100, 1, 1, 0, 90, 1);
            assertArrayEquals(new int[] {5, 50}, project(p, -60, 8000));
        }
    }
}
