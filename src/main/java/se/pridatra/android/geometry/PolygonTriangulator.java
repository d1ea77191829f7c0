package se.pridatra.android.geometry;

import java.util.Vector;

/**
 * Splits a polygon into strips of triangles.
 */
public final class PolygonTriangulator {
    /**
     * Splits a polygon into strips of triangles.
     *
     * @param vertices the vertices form a closed polygon, vertex values arranged as: x0, y0, x1, y1, ..
     * @return a Vector of float arrays, each holding the vertices of one strip laid out in the same way as the input
     */
    public static Vector triangulate(float[] vertices) {
        // The returned Vector is untyped; every element added is a float[] strip.
        Vector me = new Vector();
        triangulateInto(vertices, me);
        return me;
    }

    /**
     * Calculates the cross product of the vectors from (x2, y2) to (x1, y1) and from (x2, y2) to (x3, y3).
     */
    public static float crossProduct(float x1, float y1, float x2, float y2, float x3, float y3) {
        // The sign gives the turn direction at (x2, y2): for (1,0),(0,0),(0,1) it is 1*1 - 0*0 =
        // 1, and it is zero when the three points are collinear.
        return (x1 - x2) * (y3 - y2) - (y1 - y2) * (x3 - x2);
    }

    /**
     * Copies len floats starting at start, wrapping to the array's front when the range passes the
     * end, so a run of a closed polygon can be taken from any vertex.
     */
    private static float[] subArray(final float[] original, int start, int len) {
        float[] me = new float[len];
        if (start + len <= original.length) {
            System.arraycopy(original, start, me, 0, len);
        } else {
            // going around the ends
            System.arraycopy(original, start, me, 0, original.length - start); // copy rest of end

            // With length 10, start 8 and len 6, two floats come from the end and the remaining
            // four from indices 0..3.
            System.arraycopy(original, 0, me, original.length - start, start + len - original.length); // copy beginning
        }
        return me;
    }

    /**
     * Recursively triangulates so far non-triangulated polygons
     */
    private static void triangulateInto(float[] vertices, Vector all) {
        // The label lets a partially stripped polygon restart the search on the remaining vertices
        // without a recursive call.
        nextPolygon:
        while (true) {
            int length = vertices.length;
            // finds the vertex with the smallest y and start working around from there
            int idx = 0;

            // Indices step by 2 so idx always points at an x value and idx + 1 at its y; on equal
            // y the first vertex found is kept.
            for (int i = 2; i < length; i += 2) {
                if (vertices[i + 1] < vertices[idx + 1]) {
                    idx = i;
                }
            }
            // Adding length before the modulo keeps the index non-negative when idx is 0: with
            // length 8, posPrev becomes 6.
            int posPrev = (idx + length - 2) % length;
            int posNext = (idx + 2) % length;
            // the strip collects vertices alternating between both sides of the polygon
            float[] concentric = new float[length];
            concentric[0] = vertices[idx];
            concentric[1] = vertices[idx + 1];
            concentric[2] = vertices[posPrev];
            concentric[3] = vertices[posPrev + 1];
            // The strip already holds two vertices (four floats), so filling continues from index
            // 4.
            int concentricIdx = 4;
            boolean clockwise = true;

            while (concentricIdx < length) {
                int possibleVertex = -1;
                int pNext = clockwise ? posNext : posPrev;

                // Only vertices not yet in the strip and not the current triangle corners are
                // scanned, walking away from the active side.
                for (int p = 0; p < length - concentricIdx - 2; p += 2) {
                    pNext += 2;
                    pNext %= length;

                    // first filter out vertices outside the bounding box of the current triangle
                    if (!((vertices[pNext] < vertices[idx] && vertices[pNext] < vertices[posPrev] && vertices[pNext] < vertices[posNext])
                            || (vertices[pNext] > vertices[idx] && vertices[pNext] > vertices[posPrev] && vertices[pNext] > vertices[posNext]) ||
                            (vertices[pNext + 1] < vertices[idx + 1] && vertices[pNext + 1] < vertices[posPrev + 1] && vertices[pNext + 1] < vertices[posNext + 1])
                            || (vertices[pNext + 1] > vertices[idx + 1] && vertices[pNext + 1] > vertices[posPrev + 1] && vertices[pNext + 1] > vertices[posNext + 1])))
                    {
                        // A candidate passes only if none of the three edge tests puts it on the
                        // opposite side from the triangle's third corner; a zero product counts as
                        // inside.
                        boolean ok = true;
                        // the vertex lies inside the triangle if it is on the same side of each edge as the opposite corner
                        float cAy1new = crossProduct(vertices[idx], vertices[idx + 1], vertices[posPrev], vertices[posPrev + 1], vertices[posNext],
                                vertices[posNext + 1]);
                        float cAy1old = crossProduct(vertices[pNext], vertices[pNext + 1], vertices[posPrev], vertices[posPrev + 1], vertices[posNext], vertices[posNext + 1]);

                        if ((cAy1new * cAy1old) < 0.0f) {
                            ok = false;
                        } else {
                            cAy1new = crossProduct(vertices[pNext], vertices[pNext + 1], vertices[idx], vertices[idx + 1], vertices[posNext], vertices[posNext + 1]);
                            cAy1old = crossProduct(vertices[posPrev], vertices[posPrev + 1], vertices[idx], vertices[idx + 1], vertices[posNext], vertices[posNext + 1]);
                            if ((cAy1new * cAy1old) < 0.0f) {
                                ok = false;
                            } else {
                                float cAy1middle = crossProduct(vertices[pNext], vertices[pNext + 1], vertices[idx], vertices[idx + 1], vertices[posPrev], vertices[posPrev + 1]);
                                float cAy1end = crossProduct(vertices[posNext], vertices[posNext + 1], vertices[idx], vertices[idx + 1], vertices[posPrev], vertices[posPrev + 1]);
                                if ((cAy1middle * cAy1end) < 0.0f) {
                                    ok = false;
                                }
                            }
                        }

                        // Among blocking vertices the one with the lowest y wins; once the strip
                        // has more than two vertices the first hit is enough.
                        if (ok && (possibleVertex < 0 || vertices[pNext + 1] < vertices[possibleVertex + 1])) {
                            possibleVertex = pNext;
                            if (concentricIdx > 4) {
                                break;
                            }
                        }
                    }
                }
                // With no vertex inside the triangle, posNext is safe to append as the next strip
                // vertex.
                if (possibleVertex < 0) {
                    // no vertex in the way, add the next vertex to the strip
                    concentric[concentricIdx++] = vertices[posNext];
                    concentric[concentricIdx++] = vertices[posNext + 1];

                    // The strip has the same size as the polygon, so reaching length means every
                    // vertex was used exactly once.
                    if (concentricIdx == length) {
                        // all vertices are in the strip
                        all.addElement(concentric);
                        return;
                    }

                    // continue on the other side
                    int newNext;
                    if (clockwise) {
                        // The new far corner moves one vertex further along the side just left, so
                        // the strip zigzags between the two sides.
                        newNext = (posPrev + length - 2) % length;
                    } else {
                        newNext = (posPrev + 2) % length;
                    }
                    clockwise = !clockwise;
                    idx = posPrev;
                    posPrev = posNext;
                    posNext = newNext;
                } else if (concentricIdx < 6) {
                    // split the polygon at the blocking vertex and handle both parts
                    int vertsSegment;
                    if (possibleVertex < idx) { // deal with end
                        // Counts floats from idx to possibleVertex inclusive across the array end:
                        // length 12, idx 8, possibleVertex 2 gives 12 - 8 + 2 + 2 = 8 floats, four
                        // vertices.
                        vertsSegment = length - idx + possibleVertex + 2;
                    } else {
                        vertsSegment = possibleVertex - idx + 2;
                    }
                    // The two parts share the two split vertices, hence the extra 4 floats, so
                    // together they cover the polygon with the diagonal counted twice.
                    int vertsAvoid = length - vertsSegment + 4;
                    float[] vSegment = subArray(vertices, idx, vertsSegment);
                    float[] vAvoid = subArray(vertices, possibleVertex, vertsAvoid);
                    triangulateInto(vSegment, all);
                    triangulateInto(vAvoid, all);
                    return;
                } else {
                    // keep the strip built so far and continue with the remaining polygon
                    float[] strip = new float[concentricIdx];
                    System.arraycopy(concentric, 0, strip, 0, concentricIdx);
                    all.addElement(strip);

                    // The remainder keeps the last two strip vertices as its shared edge, which
                    // accounts for the added 4 floats.
                    int copySize = length - concentricIdx + 4;
                    // The remainder starts at whichever current corner lies first in array order
                    // on the active side, so the wrapped copy runs along the unfinished boundary.
                    int offset = (clockwise ? idx : posPrev);
                    vertices = subArray(vertices, offset, copySize);
                    continue nextPolygon;
                }
            }
            // Reached only when the strip began already at full length, meaning a polygon of two
            // vertices or fewer.
            return;
        }
    }
}
