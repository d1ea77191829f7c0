/*
 * Filters a delegate iterator down to items near a target point, picking the test from the depth
 * of the delegate's current item class: point classes by summed coordinate offsets within 1.5
 * times the reach, line classes by a segment within reach, area classes by containment in the
 * ring, multi-ring classes by containment in the first ring but not in any later one. Items are
 * pulled through the delegate's own cursor, and the position of a match is copied into the
 * caller's cursor.
 */
package prirotor;

import prirotor.config.Geometry;

public final class ProximityFilter extends DelegatingNode {
	private final int[] target;
	private final int tolerance;
	private final boolean scaleTolerance;
	private final boolean stopAtFirst;

	public ProximityFilter(DatasetIterator source, int[] point, int tolerance) {
		this(source, point, tolerance, false);
	}

	private ProximityFilter(DatasetIterator source, int[] point, int tolerance, boolean scaled) {
		this(source, point, tolerance, false, false);
	}

	private ProximityFilter(DatasetIterator source, int[] point, int tolerance, boolean scaled, boolean stop) {
		super(source);
		this.target = new int[point.length];
		// The target point is copied, so later changes to the caller's array do not move it.
		System.arraycopy(point, 0, this.target, 0, point.length);
		this.tolerance = tolerance;
		this.scaleTolerance = scaled;
		this.stopAtFirst = false;
	}

	@Override
	public final boolean advance(GeoCursor result) throws RouteException {
		int reach;
		if (this.scaleTolerance) {
			// With scaling, reach doubles per level: tolerance 10 at level 3 gives 80.
			reach = this.tolerance * (1 << this.getLevel());
		} else {
			reach = this.tolerance;
		}

		GeoCursor cursor = this.getDelegate().getCursor();
		// Stays Integer.MAX_VALUE until the closest-match mode records a distance.
		int best = Integer.MAX_VALUE;
		boolean found;

		while (true) {
			int distance;
			geometry:
			switch (this.getDelegate().getCurrentItem().getDepth()) {
				case 1:
				case 4:
				case 7: {
					// points: manhattan distance to the target
					DatasetIterator source = this.getDelegate();
					// Sized by the dataset's sample count; only the first two axes are shifted by
					// the target, so the target needs at least two entries.
					int[] delta = new int[this.getDataset().getSampleCount()];
					int sum;
					do {
						if (!source.advance(cursor)) {
							sum = Integer.MAX_VALUE;
							break;
						}
						cursor.fillCoordinates(delta);
						delta[0] -= this.target[0];
						delta[1] -= this.target[1];
						sum = 0;
						for (int axis = 0; axis < delta.length; ++axis) {
							sum += Math.abs(delta[axis]);
						}
					} while (sum > reach * 3 / 2);
					distance = sum;
					break;
				}
				case 2:
				case 5:
				case 8: {
					// lines: squared distance to the nearest segment
					DatasetIterator source = this.getDelegate();
					// Each item's ring is tested first against its bounding box padded by reach,
					// then each segment against its own padded box, and only then by exact
					// projection.
					PointArray points = new PointArray();
					while (source.advance(cursor)) {
						cursor.readRing(points);
						if (points.getCount() > 0) {
							int[] point = this.target;
							nearLine:
							{
								if (points.getCount() != 0) {
									int[] low = new int[point.length];
									int[] high = new int[point.length];
									points.computeBounds(low, high);
									int axis = 0;
									while (true) {
										boolean inBounds;
										if (axis < point.length) {
											if (point[axis] >= low[axis] - reach && point[axis] <= high[axis] + reach) {
												++axis;
												continue;
											}
											inBounds = false;
										} else {
											inBounds = true;
										}

										if (inBounds) {
											int[] from = new int[point.length];
											int[] to = new int[point.length];
											for (int index = 1; index < points.getCount(); ++index) {
												points.getPoint(index - 1, from);
												points.getPoint(index, to);
												boolean nearSegment = true;
												for (int k = 0; k < point.length; ++k) {
													if (point[k] < Math.min(from[k], to[k]) - reach
															|| point[k] > Math.max(from[k], to[k]) + reach) {
														nearSegment = false;
														break;
													}
												}

												if (nearSegment) {
													int[] segment = Geometry.subtract(to, from);
													int[] offset = Geometry.subtract(point, from);
													// The dot product places the target's projection
													// along the segment: at most 0 means from is
													// nearest, at least the squared length means to is
													// nearest.
													int dot = 0;
													for (int k = 0; k < offset.length; ++k) {
														dot += offset[k] * segment[k];
													}

													int lengthSquared = Geometry.squaredLength(segment);
													if (dot <= 0) {
														distance = Geometry.squaredLength(Geometry.subtract(point, from));
													} else if (dot >= lengthSquared) {
														distance = Geometry.squaredLength(Geometry.subtract(point, to));
													} else {
														// shrink both factors to keep the projection within int range
														while (Math.abs(dot) > 36863) {
															dot /= 2;
															if (Math.abs(lengthSquared) > 2) {
																lengthSquared /= 2;
															}
														}

														distance = Geometry.squaredLength(Geometry.subtract(point,
																Geometry.add(from,
																Geometry.divide(Geometry.scale(segment, dot), lengthSquared))));
													}

													// Squared distances are compared, so the limit is
													// reach squared.
													if (distance <= reach * reach) {
														break nearLine;
													}
												}
											}
										}
										// Reached when the box test fails or no segment is close
										// enough; the item then counts as not near.
										break;
									}
								}
								distance = Integer.MAX_VALUE;
							}

							// A near item ends the switch; otherwise the next delegate item is
							// tried.
							if (distance < Integer.MAX_VALUE) {
								break geometry;
							}
						}
					}
					// Reached only when the delegate runs out of items.
					distance = Integer.MAX_VALUE;
					break;
				}
				case 3:
				case 9: {
					// areas: the target has to lie inside the ring
					DatasetIterator source = this.getDelegate();
					PointArray ring = new PointArray();
					do {
						if (!source.advance(cursor)) {
							distance = Integer.MAX_VALUE;
							break geometry;
						}
						cursor.readRing(ring);
					} while (ring.getCount() <= 0 || ring.getCount() <= 0 || !ring.containsPoint(this.target));
					distance = 0;
					break;
				}
				case 6: {
					// inside the first ring and outside all following rings
					DatasetIterator source = this.getDelegate();
					PointArray points = new PointArray();
					IntList ringEnds = new IntList();
					while (source.advance(cursor)) {
						// ringEnds holds cumulative end offsets: ends {5, 9} put the first ring at
						// points 0 to 4 and the next at points 5 to 8.
						cursor.readPath(points, ringEnds);
						if (ringEnds.getSize() > 0) {
							PointArray ring = new PointArray();
							points.copyRangeTo(0, ringEnds.get(0), ring);
							if (ring.containsPoint(this.target)) {
								int hole = 1;
								while (hole < ringEnds.getSize()) {
									points.copyRangeTo(ringEnds.get(hole - 1), ringEnds.get(hole) - ringEnds.get(hole - 1), ring);
									if (ring.containsPoint(this.target)) {
										break;
									}
									++hole;
								}

								// The loop ran through every later ring, so no hole contains the
								// target.
								if (hole >= ringEnds.getSize()) {
									distance = 0;
									break geometry;
								}
							}
						}
					}
					distance = Integer.MAX_VALUE;
					break;
				}
				default:
					// An unlisted depth takes best, which is Integer.MAX_VALUE until a match is
					// recorded, so advance reports no match.
					distance = best;
					break;
			}

			if (distance == Integer.MAX_VALUE) {
				// The delegate is exhausted; success then depends only on a recorded closest
				// match.
				found = this.stopAtFirst && best < Integer.MAX_VALUE;
				return found;
			}

			// Without closest-match mode the first match is returned at once; otherwise the loop
			// keeps the nearest position in result.
			if (!this.stopAtFirst) {
				break;
			}

			if (distance < best) {
				result.assignFrom(cursor);
				best = distance;
			}
		}

		result.assignFrom(cursor);
		found = true;
		return found;
	}
}
