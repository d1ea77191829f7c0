/*
 * Builds a label, or a null gap, for each item of a wrapped dataset iterator and registers it with
 * a LabelPlacer, then replays the dataset while skipping items whose labels are empty or hidden.
 * buildLabels runs from the constructor and from resetAll. It walks the delegate once, projects
 * coordinates through the MapProjection, creates line-following labels when rotated is set and
 * anchored labels otherwise, and finally resets the delegate. advance and skip call
 * placer.layoutLabels before moving. The labels list follows the delegate's item order, so its
 * position must stay in step with the delegate.
 */
package prirotor.label;

import prirotor.DatasetIterator;
import prirotor.GeoCursor;
import prirotor.PointArray;
import prirotor.RouteException;
import prirotor.config.MapProjection;
import prirotor.config.ObjectList;

public final class LabelIterator extends BaseLabelIterator {

    private final short layer;

    private final TextMeasurer measurer;

    private final PlacementMode placement;

    private final boolean rotated;

    private LabelPlacer placer;

    /**
     * Position in labels of the current item; -1 before the first advance or skip, so the first
     * call moves to entry 0.
     */
    private int index = -1;

    /**
     * One entry per delegate item in iteration order: the label created for it, or null when the
     * item gets no label; the null slots keep positions aligned with the delegate.
     */
    private ObjectList labels = new ObjectList();

    private final MapProjection projection;

    /**
     * Member index of a numeric attribute whose scaled value is added to each anchored label's
     * sub-priority; 0x7FFF switches the lookup off.
     */
    private final short subPriorityAttr;

    private final double subPriorityScale;

    /**
     * Set once a build has reached the delegate; only then do advance and skip consult the hidden
     * flag of labels.
     */
    private boolean prepared;

    public LabelIterator(DatasetIterator iterator, LabelPlacer placer, TextMeasurer measurer, PlacementMode placement, short layer, MapProjection projection, boolean rotated, short subPriorityAttr, double subPriorityScale) throws RouteException {
        super(iterator);
        this.layer = layer;
        this.placer = placer;
        this.measurer = measurer;
        this.placement = placement;
        this.projection = projection;
        this.rotated = rotated;
        this.subPriorityAttr = subPriorityAttr;
        this.subPriorityScale = subPriorityScale;
        // Labels are built immediately, so the delegate is walked and reset during construction.
        buildLabels();
    }

    @Override
    public final void resetAll() throws RouteException {
        super.resetAll();
        // Unlike reset, this rebuilds the whole label list and registers fresh labels with the
        // placer.
        buildLabels();
    }

    private void buildLabels() throws RouteException {
        // Starting over from index -1 with an empty list means a rebuild never mixes in labels
        // from an earlier pass.
        index = -1;
        labels = new ObjectList();
        DatasetIterator it = null;
        // Without a delegate the list stays empty, so advance and skip return false straight away.
        if (getDelegate() == null) return;
        int [] viewport = new int[4];
        projection.getViewport(viewport);
        // The placer's bounds come from the projection's viewport, read afresh on each build.
        placer.setBounds(viewport[0], viewport[1], viewport[2], viewport[3]);
        if (rotated) {
            it = getDelegate();
            prepared = true;
            placer.reset();
            GeoCursor cursor = it.getCursor();
            String text;
            int [] point = new int[2];
            int [] size = new int[2];
            PointArray points = new PointArray();
            while (it.advance(cursor)) {
                text = measurer.getText(cursor);
                if (text.length() == 0) {
                    // Items with empty text keep a null slot so that list positions still match
                    // delegate items.
                    labels.add(null);
                    continue;
                }

                cursor.readRing(points);
                // A line label needs at least two points; a single point or an empty ring aborts
                // the whole build.
                if (points.getCount() < 2) {
                    throw new RouteException("Rotated labels must have more than one point");
                }

                // Each ring point is projected into view coordinates; point serves as both the
                // input and the output buffer.
                PointArray transformed = new PointArray(2, points.getCount());
                for (int i = 0; i < points.getCount(); i++) {
                    projection.project(points.getPoint(i, point), point);
                    transformed.setX(i, point[0]);
                    transformed.setY(i, point[1]);
                }
                // A two-point line whose ends coincide after projection has no direction, so it is
                // left unlabelled; for example, two nearby points that project to the same view
                // position.
                if (transformed.getCount() == 2 && transformed.getX(0) == transformed.getX(transformed.getCount() - 1) && transformed.getY(0) == transformed.getY(transformed.getCount() - 1)) {
                    labels.add(null);
                    continue;
                }
                // size receives the text width and height, which are narrowed to short for the
                // label.
                measurer.measure(text, size);
                LinearLabel label = placer.addPointLabel(transformed,
                        (short)size[0], (short)size[1],
                        text, layer, placement);
                labels.add(label);
            }
            // The delegate is rewound so that later advance calls replay the same items from the
            // start.
            it.reset();
        } else {
            it = getDelegate();
            prepared = true;

            // The current item's depth picks the path: depths 1 and 4 fill a single coordinate
            // pair directly, and other depths read a ring of points.
            short start = it.getCurrentItem().getDepth();
            boolean pointBased = start != 1 && start != 4;
            PointArray points = pointBased ? new PointArray() : null;
            placer.reset();
            GeoCursor cursor = it.getCursor();
            String text;
            // Both buffers are sized by the dataset's sample count; size is reused later as the
            // output of the projection.
            int [] point = new int[it.getDataset().getSampleCount()];
            int [] size = new int[it.getDataset().getSampleCount()];
            // -1 means the attribute's type code is not resolved yet; it is looked up on the first
            // labelled item and reused for all later ones.
            short subPriorityAttrType = (short)-1;
            while (it.advance(cursor)) {
                text = measurer.getText(cursor);
                if (text.length() == 0) {
                    labels.add(null);
                    continue;
                }

                int subPriority = 0;
                if (pointBased) {
                    cursor.readRing(points);
                    if (points.getCount() == 0) {
                        // An empty ring gives sub-priority 0, and point is not refilled for this
                        // item.
                        subPriority = 0;
                    } else if (start != 5 && start != 2) {
                        // position from the extent of the geometry, blended with the extent center
                        int step = points.getCount();
                        int totalMinX = Integer.MAX_VALUE, totalMinY = Integer.MAX_VALUE;
                        int totalMaxX = Integer.MIN_VALUE, totalMaxY = Integer.MIN_VALUE;
                        // Because step equals the point count, the index expression reduces to i,
                        // so every point takes part in the extent.
                        for (int i = 0, index = 0; i < step; i++, index = (int)(i*(float)(points.getCount()/step) + 0.01f)) {
                            int x = points.getX(index), y = points.getY(index);
                            if (x < totalMinX) {
                                totalMinX = x;
                            }
                            if (x > totalMaxX) {
                                totalMaxX = x;
                            }
                            if (y < totalMinY) {
                                totalMinY = y;
                            }
                            if (y > totalMaxY) {
                                totalMaxY = y;
                            }
                        }
                        // The fallback is the center of the full, unclamped extent.
                        int fallbackX = (totalMinX + totalMaxX)/2, fallbackY = (totalMinY + totalMaxY)/2;
                        if (placer.isViewOptimized()) {
                            int [] vp = new int[4];
                            projection.getViewport(vp);
                            // getBounds overwrites the viewport values just read into vp, and the
                            // extent is then clamped to those bounds.
                            projection.getBounds(vp);
                            totalMinX = Math.max(totalMinX, vp[0]);
                            totalMinY = Math.max(totalMinY, vp[1]);
                            totalMaxX = Math.min(totalMaxX, vp[2]);
                            totalMaxY = Math.min(totalMaxY, vp[3]);
                        }
                        // The smaller side of the clamped extent becomes the sub-priority; an
                        // extent wholly outside the bounds makes min and max cross and gives a
                        // negative value.
                        subPriority = Math.min(totalMaxX - totalMinX, totalMaxY - totalMinY);
                        // The anchor lies halfway between the clamped and unclamped centers; for
                        // example, an x extent of 0..100 clamped to 50..100 gives (75 + 50)/2 =
                        // 62.
                        point[0] = ((totalMinX + totalMaxX)/2 + fallbackX)/2;
                        point[1] = ((totalMinY + totalMaxY)/2 + fallbackY)/2;
                    } else {
                        // Depths 5 and 2 anchor at the middle vertex, and their sub-priority is
                        // the larger of the x and y gaps between the first and last point.
                        point[0] = points.getX(points.getCount()/2);
                        point[1] = points.getY(points.getCount()/2);
                        subPriority = Math.max(Math.abs(points.getX(0) - points.getX(points.getCount() - 1)),
                                Math.abs(points.getY(0) - points.getY(points.getCount() - 1)));
                    }
                } else {
                    cursor.fillCoordinates(point);
                }
                if (subPriorityAttr != (short)0x7FFF) {
                    if (subPriorityAttrType == (short)-1) {
                        subPriorityAttrType = cursor.getType().getMemberType(subPriorityAttr).getSignatureCode();
                    }
                    double priorityValue;
                    // Each supported type code maps to one cursor getter; any other code aborts
                    // the build.
                    switch (subPriorityAttrType) {
                        case 4:
                            priorityValue = cursor.getByteAt(subPriorityAttr);
                            break;
                        case 2:
                            priorityValue = cursor.getShortAt(subPriorityAttr);
                            break;
                        case 0:
                            priorityValue = cursor.getIntAt(subPriorityAttr);
                            break;
                        case 9:
                            priorityValue = cursor.getFloatAt(subPriorityAttr);
                            break;
                        case 10:
                            priorityValue = cursor.getDoubleAt(subPriorityAttr);
                            break;
                        default:
                            throw new RouteException("Unsupported subPriorityAttribute type!");
                    }
                    // The compound assignment narrows the double sum back to int, truncating
                    // toward zero; for example, subPriority 40 with value 3 and scale 2.5 gives
                    // 47.
                    subPriority += priorityValue * subPriorityScale;
                }
                // point is still in data coordinates; its projection is written into size, whose
                // first two slots then hold the view position.
                projection.project(point, size);
                PointLabel label = placer.addLinearLabel(size[0], size[1], measurer, text, layer, subPriority, placement);
                labels.add(label);
            }
            it.reset();
        }
    }

    @Override
    public final boolean advance(GeoCursor cursor) throws RouteException {
        // Layout is requested before every move, so hidden flags are current when entries are
        // filtered.
        placer.layoutLabels();
        do {
            index++;
            // Null and hidden entries are passed over, and the delegate is advanced once for each
            // so it stays on the matching item.
            while (index < labels.size() && (labels.get(index) == null || prepared && ((AbstractLabel)labels.get(index)).hidden)) {
                index++;
                getDelegate().advance(cursor);
            }
            if (index < labels.size()) {
                // This final delegate advance lands on the item of the chosen label, and its
                // result is returned.
                return getDelegate().advance(cursor);
            } else {
                return false;
            }
        } while (true);
    }

    @Override
    public final boolean skip() throws RouteException {
        placer.layoutLabels();
        do {
            index++;
            // Only the index moves here; the delegate is not advanced.
            while (index < labels.size() && (labels.get(index) == null || prepared && ((AbstractLabel)labels.get(index)).hidden)) {
                index++;
            }
            if (index < labels.size()) {
                return true;
            } else {
                return false;
            }
        } while (true);
    }

    @Override
    public final void reset() {
        super.reset();
        // Only the position rewinds; the label list and its placement are kept, unlike in
        // resetAll.
        index = -1;
    }

    @Override
    public final Label getCurrentLabel() {
        // Valid only after advance or skip has returned true, when the entry at index is non-null.
        return (AbstractLabel)labels.get(index);
    }
}
