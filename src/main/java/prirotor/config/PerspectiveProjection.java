package prirotor.config;

import prirotor.PointArray;

/**
 * Projection that rotates everything around the z axis and then
 * tilts the map by a certain angle, with perspective towards a horizon.
 * 
 */
public final class PerspectiveProjection extends MapProjection
{
	private int scaleX = 1;
	/**
	 * Fixed-point focal length in 4096 units; update halves it until it is no more than ten times
	 * scaleX.
	 */
	private int focal = 4096;
	private int depth = 1;
	private int scaleY = 1;

	private int cos = 4096, sin = 0;
	private int worldOriginX = 0, worldOriginY = 0;
	private int horizonY = 0;
	
	/**
	 * Tilt values come from getAngle in degrees and are recomputed by update.
	 */
	private float sinTilt = 1;
	private float cosTilt = 0;

	@Override
	protected final void update()
	{
		scaleX = (int)(getMinY() / getOriginX());
		scaleY = (int)(getMaxY() / getOriginY());
		if (scaleX == 0) scaleX = 1;
		if (scaleY == 0) scaleY = 1;
		
		worldOriginX = (int)(getMinX() / getOriginX());
		worldOriginY = (int)(getMaxX() / getOriginY());

		sinTilt = (float)Math.sin(getAngle() * 0.017453292519943295);
		cosTilt = (float)Math.cos(getAngle() * 0.017453292519943295);

		focal = 4096;
		while (focal > scaleX * 10) {
			focal /= 2;
		}
		depth = focal * getViewHeight() / getViewWidth();
		// The horizon sits below the view middle by 180 minus twice the tilt angle; e.g. 60
		// degrees puts it 60 pixels below.
		horizonY = (int)(viewHeight / 2 + (180.0 - (getAngle() * 2.0)));

		// The z rotation uses the negated zoom angle, opposite in sign to RotatedProjection.
		cos = (int)(java.lang.Math.cos(-getZoom() * 0.017453292519943295) * 4096.0);
		sin = (int)(java.lang.Math.sin(-getZoom() * 0.017453292519943295) * 4096.0);
	}
	
	private void rotate(int[] coord, int[] to)
	{
		int x = (((coord[0] - worldOriginX) * focal) + (scaleX / 2)) / scaleX;
		int y = (((coord[1] - worldOriginY) * depth) + (scaleY / 2)) / scaleY;
		to[0] = ((cos * x) + (sin * y)) >> 12;
		to[1] = ((-sin * x) + (cos * y)) >> 12;
	}
	
	private void perspectiveDivide(int[] coord, int[] to)
	{
		int x = coord[0];
		int y = (int)(coord[1] * sinTilt);
		// Depth is 1000 plus the tilted distance; it is clamped to at least 1 so points on or
		// behind the eye cannot divide by zero.
		int z = 1000 + (int)(coord[1] * cosTilt * viewWidth / focal);
		if (z <= 0) z = 1;
		// Points at depth 1000 keep scale viewWidth*1000/focal over 1000.
		int scale = viewWidth * 1000 / focal;
		x = (x * scale + z / 2) / z;
		y = (y * scale + z / 2) / z;
		to[0] = x + viewWidth / 2;
		to[1] = horizonY - y;
	}
	
	/**
	 * Project a coordinate from world coordinates to screen coordinates.
	 * Must not change coord.
	 * 
	 * @param coord point to be projected
	 * @param to array to receive the projected point
	 */
	@Override
	public final void project(int[] coord, int[] to)
	{
		rotate(coord, to);
		perspectiveDivide(to, to);
	}

	/**
	 * Transform coordinate list to screen coordinates.
	 * 
	 * @param coord in-place list to be projected.
	 */
	@Override
	public final void transform(PointArray coord)
	{
		// Points with rotated y below this line lie past the horizon and are clipped before the
		// perspective divide.
		final int horizon = -900 - (depth / 2);
		int[] buf = new int[2];
		boolean wasCulled = true;
		int cullCount = 0;
		int wx = 0, wy = 0;
		for (int i = 0; i < coord.getCount(); ++i) {
			int cx, cy;
			buf[0] = coord.getX(i);
			buf[1] = coord.getY(i);
			rotate(buf, buf);
			cx = buf[0];
			cy = buf[1];

			boolean cull;
			// The first point past the horizon after a visible one is moved onto the horizon line;
			// the ones after it are dropped and counted in cullCount.
			if (buf[1] < horizon) {
				cull = true;
				if (!wasCulled) {
					clipToHorizon(wx, wy, buf, horizon);
					cull = false;
				} else {
					++cullCount;
				}
				wasCulled = true;
			} else {
				// When the path comes back into view, a point is placed on the horizon between the
				// last culled point and this one. If nothing was culled, the array grows by one
				// and the rest shift up to make room.
				if (wasCulled && i > 0) {
					if (cullCount == 0) {
						coord.setCount(coord.getCount() + 1);
						for (int j = coord.getCount() - 1; j > i; --j) {
							coord.setX(j, coord.getX(j - 1));
							coord.setY(j, coord.getY(j - 1));
						}
						++i;
						++cullCount;
					}
					int[] p = new int[] {buf[0], buf[1]};
					clipToHorizon(wx, wy, p, horizon);
					coord.setX(i - cullCount, p[0]);
					coord.setY(i - cullCount, p[1]);
					--cullCount;
				}
				cull = false;
				wasCulled = false;
			}
			if (!cull) {
				coord.setX(i - cullCount, buf[0]);
				coord.setY(i - cullCount, buf[1]);
			}
			wx = cx;
			wy = cy;
		}
		// Dropped points are trimmed off the end, since survivors were packed toward the front.
		if (cullCount > 0) {
			coord.setCount(coord.getCount() - cullCount);
		}
		// The divide runs only after clipping, so no divided point lies behind the horizon.
		for (int i = 0; i < coord.getCount(); ++i) {
			buf[0] = coord.getX(i);
			buf[1] = coord.getY(i);
			perspectiveDivide(buf, buf);
			coord.setX(i, buf[0]);
			coord.setY(i, buf[1]);
		}
	}

	private static void clipToHorizon(double wx, double wy, int[] buf, int horizon)
	{
		// The point moves along the line from (wx, wy) to the horizon height. A horizontal segment
		// is left unchanged.
		if (buf[1] != wy) {
			buf[0] = (int)((horizon - wy) * (buf[0] - wx) / (buf[1] - wy) + wx);
			buf[1] = horizon;
		}
	}

	/**
	 * Project a coordinate from screen coordinates to world coordinates.
	 * Must not change coord.
	 * 
	 * @param coord point to be unprojected
	 * @param to array to receive the unprojected point
	 */
	@Override
	public final void unproject(int[] coord, int[] to)
	{
		int rx = coord[0] - viewWidth / 2;
		int ry = horizonY - coord[1];

		double w = viewWidth * 1000 / focal;
		double z;
		if (ry == 0) {
			z = 0;
		} else {
			// Inverts the divide for a screen row; rows at or above the horizon give no finite
			// depth.
			z = 1000.0 / ((w / ry) - ((cosTilt / sinTilt) * viewWidth / focal));
		}
		int maxDepth = depth * 5;
		// Depths past five times depth, or rows beyond the horizon, are held at maxDepth and the
		// row is recomputed to match.
		if (!(z <= maxDepth && ((ry <= 0) || (w / ry >= (cosTilt / sinTilt) * viewWidth / focal)))) {
			z = maxDepth;
			ry = (int)(w / ((1000.0 / z) + ((cosTilt / sinTilt) * viewWidth / focal)));
		}

		double worldX = (z == 0) ? ((focal * rx) / viewWidth) : ((z / ry) * rx);
		double worldY = (z / sinTilt);

		int pointX = (int)(worldX);
		int pointY = (int)(worldY);
		int rotatedX = ((cos * pointX) - (sin * pointY)) >> 12;
		int rotatedY = ((pointX * sin) + (pointY * cos)) >> 12;
		to[0] = ((rotatedX * scaleX) + (focal / 2)) / focal + worldOriginX;
		to[1] = (rotatedY * scaleY + depth / 2) / depth + worldOriginY;
	}

	/**
	 * Convert a box given in screen coordinates, in place, to the
	 * world coordinate box that contains it.
	 * 
	 * @param to box {left, top, right, bot}, replaced by the result
	 */
	@Override
	public final void getBounds(int[] to)
	{
		// The corners are unprojected one by one because perspective makes the world area a
		// trapezoid; the min and max over all four contain it.
		int[] lt = new int[2];
		int[] rb = new int[2];
		int[] bounds = new int[4];

		unproject(new int[] {to[0], to[1]}, lt);
		unproject(new int[] {to[2], to[3]}, rb);
		bounds[0] = Math.min(lt[0], rb[0]);
		bounds[1] = Math.min(lt[1], rb[1]);
		bounds[2] = Math.max(lt[0], rb[0]);
		bounds[3] = Math.max(lt[1], rb[1]);

		unproject(new int[] {to[0], to[3]}, lt);
		unproject(new int[] {to[2], to[1]}, rb);
		to[0] = Math.min(bounds[0], Math.min(lt[0], rb[0]));
		to[1] = Math.min(bounds[1], Math.min(lt[1], rb[1]));
		to[2] = Math.max(bounds[2], Math.max(lt[0], rb[0]));
		to[3] = Math.max(bounds[3], Math.max(lt[1], rb[1]));
	}
}
// class PerspectiveProjection
