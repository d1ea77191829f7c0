/*
 * Fills a thick band along a polyline. Each segment gets a perpendicular offset scaled from width
 * and height, four corner points projected in place through the MapProjection, and two triangles
 * between those corners. Consecutive segments are joined by two triangles reaching the previous
 * segment's end corners, and pointed caps are added before the first point and after the last, all
 * in the inherited color.
 */
package prirotor.map.draw;

import prirotor.PointArray;
import prirotor.FixedPoint;
import prirotor.config.MapProjection;

/**
 * Renders a polyline as a band of filled triangles with pointed ends.
 */
public final class OutlineRenderer extends Renderer
{
    public OutlineRenderer(CanvasPainter painter)
    {
        super(painter);
    }


    public final void drawOutline(PointArray pts, int width, int height, MapProjection p)
    {
        final int count = pts.getCount();
        int dw = 0, dh = 0;
        final int[] tl = new int[2];
        final int[] tr = new int[2];
        final int[] bl = new int[2];
        final int[] br = new int[2];
        final int[] prevBr = new int[2];
        final int[] prevBl = new int[2];
        painter.setColor(color);
        for(int i=1; i<count; i++)
        {
            final int dy = pts.getY(i-1)-pts.getY(i);
            final int dx = pts.getX(i-1)-pts.getX(i);
            // The offset (dw, dh) runs along (-dy, dx), perpendicular to the segment, at one
            // eighth of width and height; a component that rounds to zero is forced to magnitude
            // one.
            if(dx != 0)
            {
                final long x = FixedPoint.fromInt(dx), y = FixedPoint.fromInt(dy);
                final long dist = FixedPoint.sqrt((long)dy*dy+(long)dx*dx);
                dw = -FixedPoint.toInt(FixedPoint.divide(y, 8L*dist)*width);
                dh = FixedPoint.toInt(FixedPoint.divide(x, dist*8L)*height);

                if(dw == 0)
                {
                    dw = -1;
                }

                if(dh == 0)
                {
                    dh = 1;
                }
            }
            else
            {
                // Vertical segments skip the square root: with width 16, dw is -2, giving corner x
                // values x+1 and x-1.
                dw = -width/8;
                dh = 0;
            }

            // remember the previous segment's end corners
            prevBr[0] = br[0]; prevBr[1] = br[1];
            // Copied before the corners are recomputed, so the joins use the previous segment's
            // corners already projected to screen space.
            prevBl[0] = bl[0]; prevBl[1] = bl[1];

            tl[0] = pts.getX(i-1)-dw/2;
            tr[0] = tl[0]+dw;
            br[0] = pts.getX(i)-dw/2;
            bl[0] = br[0]+dw;

            tl[1] = pts.getY(i-1)-dh/2;
            tr[1] = tl[1]+dh;
            br[1] = pts.getY(i)-dh/2;
            bl[1] = br[1]+dh;

            p.project(tl, tl);
            p.project(tr, tr);
            p.project(br, br);
            p.project(bl, bl);
            fillTriangle(tl[0], tl[1], tr[0], tr[1], br[0], br[1]);
            fillTriangle(tr[0], tr[1], br[0], br[1], bl[0], bl[1]);

            if(i > 1)
            {
                fillTriangle(tl[0], tl[1], tr[0], tr[1], prevBr[0], prevBr[1]);
                fillTriangle(tr[0], tr[1], tl[0], tl[1], prevBl[0], prevBl[1]);
            }
            else
            {
                // (dh, -dw) points the same way as (dx, dy), which runs from the second point back
                // to the first, so this tip lies a quarter offset beyond the first point.
                final int[] startTip = {pts.getX(i-1)+dh/4, pts.getY(i-1)-dw/4};
                p.project(startTip, startTip);
                fillTriangle(tl[0], tl[1], tr[0], tr[1], startTip[0], startTip[1]);
            }
        }

        // Uses the last segment's offset to place the tip past the final point; with fewer than
        // two points no segment sets dw, dh or the corners.
        final int[] endTip = {pts.getX(pts.getCount()-1)-dh/4, pts.getY(pts.getCount()-1)+dw/4};
        p.project(endTip, endTip);
        fillTriangle(br[0], br[1], bl[0], bl[1], endTip[0], endTip[1]);
    }
}
