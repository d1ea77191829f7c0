package prirotor.config;

import prirotor.PointArray;

/**
 * Map projection class. Contains functions for translating from
 * world coordinates to screen coordinates and back.
 * 
 * All conversions take into account fixed-point and scaling.
 * 
 */

public final class LinearProjection extends MapProjection
{

private int worldOriginX = 0, worldOriginY = 0;

private int xNum = 1, xDen = 1, yNum = 1, yDen = 1;

private int offsetX, offsetY;

/**
 * Update myProjection coefficients after changing projection properties.
 */
@Override
protected final void update()
{
	// Every coefficient is an integer snapshot of the current properties, so update must run after
	// each property change.
	final double left = getMinX() / getOriginX();
	final double right = getMaxX() / getOriginY();
	final double top = getMinY() / getOriginX();
	final double bot = getMaxY() / getOriginY();

	final double worldLeft = left - (top / 2);
	final double worldBot = right + (bot / 2);

	this.worldOriginX = (int)Math.floor(worldLeft);
	this.xNum = getViewWidth();
	this.xDen = (int)(top);
	this.yNum = getViewHeight();
	this.yDen = (int)(bot);
	this.worldOriginY = (int)Math.floor(worldBot);

	// The fractional part of the world origin lost by rounding down is kept as a screen pixel
	// offset.
	this.offsetX = (int)(((Math.floor(worldLeft) - worldLeft) * this.xNum) / this.xDen);
	this.offsetY = (int)(((worldBot - Math.floor(worldBot)) * this.yNum) / this.yDen);

	// Very large denominators are halved up to four times, numerator with them, keeping the ratio
	// and shrinking (x - origin) * num overflow risk; e.g. 4000000/800 becomes 1000000/200 after
	// two steps.
	for (int i = 0; (this.xDen > 1000000) && (i < 4); i++) {
		this.xDen /= 2;
		this.xNum /= 2;
	}
	for (int i = 0; (this.yDen > 1000000) && (i < 4); i++) {
		this.yDen /= 2;
		this.yNum /= 2;
	}
	// Zero values are forced to 1 so the divisions in projectX, projectY and unproject cannot
	// divide by zero.
	if (this.xDen == 0) {
		this.xDen = 1;
	}
	if (this.yDen == 0) {
		this.yDen = 1;
	}
	if (this.xNum == 0) {
		this.xNum = 1;
	}
	if (this.yNum == 0) {
		this.yNum = 1;
	}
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
	to[0] = projectX(coord[0]);
	to[1] = projectY(coord[1]);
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
	// The exact inverse of projectX and projectY, up to integer truncation.
	to[0] = ((coord[0] - this.offsetX) * this.xDen) / this.xNum + this.worldOriginX;
	to[1] = this.worldOriginY - ((coord[1] - this.offsetY) * this.yDen) / this.yNum;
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

	// Only the first two values of each point are changed; any further dimensions stay as they
	// are.
	for (int i = 0, end = coord.getCount() * dimension; i < end; i += dimension) {
		data[i] = projectX(data[i]);
		data[i + 1] = projectY(data[i + 1]);
	}
}

private final int projectX(int x)
{
	return ((x - this.worldOriginX) * this.xNum) / this.xDen + this.offsetX;
}

private final int projectY(int y)
{
	return ((this.worldOriginY - y) * this.yNum) / this.yDen + this.offsetY;
}
}
// class LinearProjection
