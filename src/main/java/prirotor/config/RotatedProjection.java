package prirotor.config;

import prirotor.PointArray;

/**
 * Linear projection that additionally rotates everything
 * around the center of the view.
 * 
 * 
 *
 */
public final class RotatedProjection extends MapProjection
{
private int worldOriginX = 0, worldOriginY = 0;

private int xNum = 1, xDen = 1, yNum = 1, yDen = 1;

/**
 * Rotation uses fixed point with 4096 as 1.0, so each product is shifted right 12 bits; cos 4096,
 * sin 0 is no rotation.
 */
private int cos = 4096, sin = 0;
private int offsetX = 0, offsetY = 0;

@Override
protected final void update()
{
	/**
	 * Update myProjection coefficients after changing projection properties.
	 */
	final double left = getMinX() / getOriginX();
	final double right = getMaxX() / getOriginY();
	final double top = getMinY() / getOriginX();
	final double bot = getMaxY() / getOriginY();
	
	final double worldLeft = left - (top / 2);
	final double worldBot = right + (bot / 2);
	
	worldOriginX = (int)Math.floor(worldLeft);
	xNum = getViewWidth();
	xDen = (int)(top);
	yNum = getViewHeight();
	yDen = (int)(bot);
	worldOriginY = (int)Math.floor(worldBot);
	
	// getZoom is used as the rotation angle in degrees; the constant turns degrees into radians.
	cos = (int)(4096 * java.lang.Math.cos(getZoom() * 0.017453292519943295));
	sin = (int)(4096 * java.lang.Math.sin(getZoom() * 0.017453292519943295));
	// The offsets center the rotation on the middle of the view: the rotated view center is mapped
	// back to (width/2, height/2).
	offsetX = ((-cos * xNum / 2) - (sin * yNum / 2) >> 12) + xNum / 2;
	offsetY = ((sin * xNum / 2) - (cos * yNum / 2) >> 12) + yNum / 2;
	
	for (int i = 0; xDen > 1000000 && i < 4; i++) {
		xDen /= 2;
		xNum /= 2;
	}
	for (int i = 0; yDen > 1000000 && i < 4; i++) {
		yDen /= 2;
		yNum /= 2;
	}
	// Unlike LinearProjection, xNum and yNum are not guarded, so unproject divides by them as they
	// are.
	if (xDen == 0) {
		xDen = 1;
	}
	if (yDen == 0) {
		yDen = 1;
	}
	
	// The origin's fractional part is rotated by the same angle before it is added to the offsets.
	double offX = (Math.floor(worldLeft) - worldLeft) * xNum / xDen;
	double offY = (worldBot - Math.floor(worldBot)) * yNum / yDen;
	offsetX += ((int)((offX * cos) + (offY * sin))) >> 12;
	offsetY += ((int)((offX * -sin) + (offY * cos))) >> 12;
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
	// Adding half the denominator rounds to nearest rather than truncating.
	int x = (((coord[0] - worldOriginX) * xNum) + (xDen / 2)) / xDen;
	int y = (((worldOriginY - coord[1]) * yNum) + (yDen / 2)) / yDen;
	to[0] = ((cos * x + (sin * y)) >> 12) + offsetX;
	to[1] = ((x * -sin + (y * cos)) >> 12) + offsetY;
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
	int x = coord[0] - offsetX;
	int y = coord[1] - offsetY;
	// Rotating by the opposite angle undoes project's rotation.
	int rx = (cos * x - sin * y) >> 12;
	int ry = (x * sin + y * cos) >> 12;
	to[0] = xDen * rx / xNum + worldOriginX;
	to[1] = worldOriginY - (ry * yDen + xNum * 0 + yNum / 2) / yNum;
}

/**
 * Transform coordinate list to screen coordinates.
 * 
 * @param coord in-place list to be projected.
 */
@Override
public final void transform(PointArray coord)
{
	int[] data = coord.getData();
	int dimension = coord.getDimension();
	for (int j = 0, end = coord.getCount() * dimension; j < end; j += dimension) {
		int x = (((data[j] - worldOriginX) * xNum) + (xDen / 2)) / xDen;
		int y = (((worldOriginY - data[j + 1]) * yNum) + (yDen / 2)) / yDen;
		data[j] = ((cos * x + (sin * y)) >> 12) + offsetX;
		data[j + 1] = ((x * -sin + (y * cos)) >> 12) + offsetY;
	}
}
}
// class RotatedProjection
