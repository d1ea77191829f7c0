package se.pridatra.android.client.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.FloatBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.opengl.objects.VectorMap;
import se.pridatra.gps.Palette;
import se.pridatra.map.cache.element.RoadElement;
import se.pridatra.map.cache.element.SymbolElement;
import se.pridatra.map.cache.element.TextElement;
import se.pridatra.map.cache.element.TileContent;
import se.pridatra.model.GpsFix;

/** The guidance view's vector maps: tiles of the route made into coloured layer meshes. */
@RunWith(RobolectricTestRunner.class)
public class VectorMapBuilderTest {

    private static final float LAT = 59.33f, LON = 18.06f;

    private GuidanceGLEngine engine;

    @Before
    public void start() {
        ((Application) RuntimeEnvironment.getApplication()).initCore();
        GLEngine.context = RuntimeEnvironment.getApplication();
        engine = GuidanceGLEngine.getInstance();
        engine.setPosition(new GpsFix(LAT, LON, 0));
    }

    /** A tile with a major road, a park and two street names close together and one far off. */
    private static TileContent tile() {
        RoadElement road = new RoadElement(new float[] { LAT - 0.001f, LON, LAT + 0.001f, LON }, (byte) 0x11);
        road.computeOffsets();
        float[] park = { LAT, LON, LAT, LON + 0.001f, LAT + 0.001f, LON, LAT + 0.001f, LON + 0.001f };
        TileContent tile = new TileContent();
        tile.elements = new Object[] { road, new SymbolElement(park, (byte) 3),
                new TextElement(LAT, LON, (byte) 1, "Main street"), new TextElement(LAT + 0.00001f, LON, (byte) 1, "Main st"),
                new TextElement(LAT + 0.1f, LON, (byte) 1, "Far road") };
        return tile;
    }

    @Test
    public void tileBecomesLayerMeshesAroundThePosition() {
        VectorMap map = new VectorMap(tile());
        map.build(engine.getCamera().getPosition());

        // Layer 0 areas (the park: a strip of 4 points, 2 triangles), 1 road outlines, 2 road
        // fills (the road's bands: 6 points, 4 triangles each), 3 the route (none here).
        assertEquals(4, map.getMesh(0).getVertexCount());
        assertEquals(6, map.getMesh(0).getIndexCount());
        assertEquals(6, map.getMesh(1).getVertexCount());
        assertEquals(12, map.getMesh(2).getIndexCount());
        assertNull(map.getMesh(3));

        // Vertices are thousandths of a degree from the position, longitude scaled by cos(lat).
        FloatBuffer park = map.getMesh(0).getVertexBuffer();
        float cos = (float) Math.cos(Math.toRadians(LAT));
        assertEquals(0f, park.get(0), 1e-2f);
        assertEquals(0f, park.get(1), 1e-2f);
        assertEquals(cos, park.get(3), 1e-2f);
        assertEquals(1f, park.get(7), 1e-2f);

        // Each vertex takes its element's palette colour; the road fill is code 227.
        int rgb = Palette.activeColors[227];
        FloatBuffer colours = map.getMesh(2).getTexCoordBuffer();
        assertEquals(((rgb >> 16) & 0xFF) / 255f, colours.get(0), 1e-6f);
        assertEquals((rgb & 0xFF) / 255f, colours.get(2), 1e-6f);
        assertEquals(1f, colours.get(3), 0f);

        // A street name closer than 50 units to a kept one is dropped.
        assertEquals(2, map.getLabels().getChildCount());
    }

    @Test
    public void aStraightRoadKeepsItsWidthAtAMiddlePoint() {
        RoadElement road = new RoadElement(new float[] { LAT - 0.001f, LON, LAT, LON, LAT + 0.001f, LON }, (byte) 0x11);
        road.computeOffsets();
        // The middle point's two band points (after the tip and the start's two) lie level with
        // it, a class 1 half width of 0.00004 degrees of latitude off to each side.
        float side = 0.00004f / (float) Math.cos(Math.toRadians(LAT));
        float[] band = road.innerCoords;
        assertEquals(LAT, band[6], 1e-6f);
        assertEquals(LON - side, band[7], 2e-6f);
        assertEquals(LAT, band[8], 1e-6f);
        assertEquals(LON + side, band[9], 2e-6f);
    }

    @Test
    public void builderKeepsShownTilesAndSwapsTheRest() {
        TileContent shown = tile();
        new VectorMapBuilder(engine, new TileContent[] { shown }, true).run();
        assertEquals(1, engine.mapNodeGroup.getChildCount());
        assertEquals(1, engine.streetNameGroup.getChildCount());
        VectorMap first = (VectorMap) engine.mapNodeGroup.getChildAt(0);
        assertSame(shown, first.getMap());

        // The same tile again is not rebuilt.
        new VectorMapBuilder(engine, new TileContent[] { shown }, false).run();
        assertSame(first, engine.mapNodeGroup.getChildAt(0));

        // Another tile replaces it, with its street names.
        TileContent next = tile();
        new VectorMapBuilder(engine, new TileContent[] { next }, false).run();
        assertEquals(1, engine.mapNodeGroup.getChildCount());
        assertSame(next, ((VectorMap) engine.mapNodeGroup.getChildAt(0)).getMap());
        assertEquals(1, engine.streetNameGroup.getChildCount());

        // Invalidating builds even a shown tile again; no tiles leaves no maps.
        new VectorMapBuilder(engine, new TileContent[] { next }, true).run();
        assertNotSame(first, engine.mapNodeGroup.getChildAt(0));
        new VectorMapBuilder(engine, new TileContent[0], false).run();
        assertEquals(0, engine.mapNodeGroup.getChildCount());
        assertEquals(0, engine.streetNameGroup.getChildCount());
    }
}
