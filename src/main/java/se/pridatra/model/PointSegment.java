package se.pridatra.model;

import java.util.Vector;

/**
 * One recorded piece of a tracked route: its timed points, and how the piece ends
 * (0 closed, 2 restarted after a gap, 3 still open).
 */
final class PointSegment extends Vector
{
    byte type;
}
