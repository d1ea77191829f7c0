/*
 * Collects labels and places them in a single pass each layout cycle. layoutLabels calls prepare
 * on every label, heap-sorts them by AbstractLabel.compareTo, and calls tryPlace on each label
 * that is not hidden. Labels call back into this placer for overlap queries, for addPlaced, and
 * for bounds and duplicate checks. labels holds every label and placedLabels holds the accepted
 * ones; the needsLayout flag couples reset and layoutLabels, so labels added after a reset are
 * laid out by the next layoutLabels call. Once layout ends, every label that addPlaced did not
 * mark is hidden.
 */
package prirotor.label;

import prirotor.PointArray;
import prirotor.config.Config;
import prirotor.config.Geometry;
import prirotor.config.ObjectList;

public final class LabelPlacer extends LabelerBase {
    /**
     * The bounds fields come from setBounds, which keeps top <= bottom; isOutside, isOutsideBox
     * and hideNearbyDuplicates read them.
     */
    private int right;
    private int bottom;
    private int left;
    private int top;
    private final ObjectList labels;
    /**
     * Only these labels are checked in the overlap queries, so a label counts as an obstacle only
     * after addPlaced.
     */
    private final ObjectList placedLabels = new ObjectList();
    /**
     * True after construction or reset; layoutLabels runs only while it is set and then clears it.
     */
    private boolean needsLayout;
    private boolean viewOptimized;
    private boolean strictlyInside;
    private int borderWidth;
    private int borderHeight;
    /**
     * Label count at the last layout; findSharedLine scans only this many entries.
     */
    private int labelCount;
    /**
     * Passed unchanged to each tryPlace call.
     */
    private int tryMode = 5;

    @Override
    public final void configure(final Config config) {
        this.tryMode = config.getInt("tryMode", this.tryMode);
        this.viewOptimized = config.getBoolean("viewOptimization", this.viewOptimized);
        // Turning strictlyInside on also forces viewOptimized true, even when viewOptimization was
        // configured false.
        if (this.strictlyInside = config.getBoolean("strictlyInside", this.strictlyInside)) {
            this.viewOptimized = true;
        }
        this.borderWidth = config.getInt("borderWidth", this.borderWidth);
        this.borderHeight = config.getInt("borderHeight", this.borderHeight);
    }

    public final boolean isViewOptimized() {
        return this.viewOptimized;
    }

    public final int getTryMode() {
        return this.tryMode;
    }

    public final boolean isStrictlyInside() {
        return this.strictlyInside;
    }

    public LabelPlacer() {
        super();
        this.labels = new ObjectList();
        this.needsLayout = true;
        this.viewOptimized = true;
        this.strictlyInside = false;
        this.borderWidth = 0;
        this.borderHeight = 0;
        this.labelCount = 0;
    }

    private void sortAndPlace(final Sortable[] array, final int count) {
        if (count > 1) {
            // lastIndex is the last index still inside the heap; it shrinks by one per extraction.
            int lastIndex = count - 1;
            // Heap sort: build a heap with the greatest label at the root, then move the root behind the shrinking heap.
            for (int start = count / 2 - 1; start >= 0; --start) {
                int node = start;
                while (true) {
                    int largest = node;
                    final int leftChild = node * 2 + 1;
                    final int rightChild = node * 2 + 2;
                    if (leftChild <= lastIndex && array[leftChild].compareTo(array[largest]) > 0) {
                        largest = leftChild;
                    }
                    if (rightChild <= lastIndex && array[rightChild].compareTo(array[largest]) > 0) {
                        largest = rightChild;
                    }
                    if (largest == node) {
                        break;
                    }
                    final Sortable sortable = array[largest];
                    array[largest] = array[node];
                    array[node] = sortable;
                    node = largest;
                }
            }
            // After the root moves to end, lastIndex drops first, so the sift never touches the
            // finished tail. The array ends ascending by compareTo.
            for (int end = count - 1; end >= 1; --end) {
                --lastIndex;
                final Sortable last = array[end];
                array[end] = array[0];
                array[0] = last;
                int node = 0;
                while (true) {
                    int largest = node;
                    final int leftChild = node * 2 + 1;
                    final int rightChild = node * 2 + 2;
                    if (leftChild <= lastIndex && array[leftChild].compareTo(array[largest]) > 0) {
                        largest = leftChild;
                    }
                    if (rightChild <= lastIndex && array[rightChild].compareTo(array[largest]) > 0) {
                        largest = rightChild;
                    }
                    if (largest == node) {
                        break;
                    }
                    final Sortable sortable = array[largest];
                    array[largest] = array[node];
                    array[node] = sortable;
                    node = largest;
                }
            }
        }



        // Writes the sorted order into the array returned by labels.toArray(); the loop below
        // reads through labels.get.
        System.arraycopy(array, 0, labels.toArray(), 0, labels.size());


        for (int index = 0; index < count; ++index) {
            final AbstractLabel label = (AbstractLabel) this.labels.get(index);
            // Labels hidden earlier in this pass, for example by hideNearbyDuplicates from a label
            // placed before them, are skipped. tryPlace's result is ignored here.
            if (!label.hidden) {
                label.tryPlace(index, this, this.tryMode);
            }
        }
    }

    private static boolean overlaps(final AbstractLabel first, final AbstractLabel second) {
        // Each box is grown by size/2+1 on every side. When candidateCount is 1 it is first inset
        // by the same amount horizontally, so only the vertical extent grows. Example: size 10
        // gives margin 6, and box x 100..200, y 50..60 tests as x 100..200, y 44..66.
        final int firstMargin = first.size / 2 + 1;
        final int secondMargin = second.size / 2 + 1;
        final int firstInset = (first.candidateCount == 1) ? firstMargin : 0;
        final int secondInset = (second.candidateCount == 1) ? secondMargin : 0;
        final int firstLeft = first.left + firstInset;
        final int firstTop = first.top;
        final int firstRight = first.right - firstInset;
        final int firstBottom = first.bottom;
        final byte firstParts = first.candidateCount;
        final int secondLeft = second.left + secondInset;
        final int secondTop = second.top;
        final int secondRight = second.right - secondInset;
        final int secondBottom = second.bottom;
        final byte secondParts = second.candidateCount;
        // A coarse test on the whole grown boxes comes first; min/max make reversed corners work.
        if (Geometry.overlaps(Math.min(firstLeft, firstRight) - firstMargin, Math.min(firstTop, firstBottom) - firstMargin, Math.max(firstLeft, firstRight) + firstMargin, Math.max(firstTop, firstBottom) + firstMargin, Math.min(secondLeft, secondRight) - secondMargin, Math.min(secondTop, secondBottom) - secondMargin, Math.max(secondLeft, secondRight) + secondMargin, Math.max(secondTop, secondBottom) + secondMargin)) {
            final int firstWidth = firstRight - firstLeft;
            final int firstHeight = firstBottom - firstTop;
            final int secondWidth = secondRight - secondLeft;
            final int secondHeight = secondBottom - secondTop;
            // On a coarse hit, each box is cut into candidateCount equal steps along its diagonal.
            // Any grown piece pair that overlaps counts. With one part per box this repeats the
            // coarse test.
            for (int i = 0; i < firstParts; ++i) {
                final int partLeft = firstLeft + firstWidth * i / firstParts;
                final int partTop = firstTop + firstHeight * i / firstParts;
                final int partRight = partLeft + firstWidth / firstParts;
                final int partBottom = partTop + firstHeight / firstParts;
                for (int j = 0; j < secondParts; ++j) {
                    final int otherLeft = secondLeft + secondWidth * j / secondParts;
                    final int otherTop = secondTop + secondHeight * j / secondParts;
                    if (Geometry.overlaps(Math.min(partLeft, partRight) - firstMargin, Math.min(partTop, partBottom) - firstMargin, Math.max(partLeft, partRight) + firstMargin, Math.max(partTop, partBottom) + firstMargin, Math.min(otherLeft, otherLeft + secondWidth / secondParts) - secondMargin, Math.min(otherTop, otherTop + secondHeight / secondParts) - secondMargin, Math.max(otherLeft, otherLeft + secondWidth / secondParts) + secondMargin, Math.max(otherTop, otherTop + secondHeight / secondParts) + secondMargin)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false when nothing is placed yet, and stops at the first placed label it overlaps.
     */
    final boolean overlapsAny(final AbstractLabel label) {
        boolean found = false;
        for (int i = 0; i < this.placedLabels.size(); ++i) {
            if (overlaps(label, (AbstractLabel) this.placedLabels.get(i))) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Does nothing while a layout is still pending, so labels added since the last layout are
     * kept.
     */
    final void reset() {
        if (!this.needsLayout) {
            this.labels.clear();
            this.placedLabels.clear();
            this.needsLayout = true;
        }
    }

    final void layoutLabels() {
        if (this.needsLayout) {
            this.placedLabels.clear();
            if (this.labels.size() != 0) {
                // prepare runs on every label before sorting, and the sort key includes left and
                // top.
                for (int i = 0; i < this.labels.size(); ++i) {
                    ((AbstractLabel) this.labels.get(i)).prepare(this);
                }
                final Sortable[] sorted = new Sortable[this.labels.size()];
                // This throws after prepare has already run on every label; only borderWidth is
                // checked, not borderHeight.
                if (this.borderWidth > 0) {
                    throw new Error("Border in labeler not supported on small devices!");
                }
                System.arraycopy(this.labels.toArray(), 0, sorted, 0, this.labels.size());
                this.labelCount = this.labels.size();
                this.sortAndPlace(sorted, this.labels.size());
                // This pass is what hides every label that was never passed to addPlaced.
                for (int j = 0; j < this.labels.size(); ++j) {
                    final AbstractLabel label = (AbstractLabel) this.labels.get(j);
                    if (!label.removed) {
                        label.hidden = true;
                    }
                }
            }
            // Cleared even when there are no labels, so another layout needs a reset first.
            this.needsLayout = false;
        }
    }

    /**
     * Appends a PointLabel built from the arguments and returns labels.peek() cast to that type.
     */
    final PointLabel addLinearLabel(final int layer, final int kind, final TextMeasurer left, final String top, final short prio, final int right, final PlacementMode lineAnchor) {
        this.labels.add(new PointLabel(layer, kind, left, top, prio, right, lineAnchor));
        return (PointLabel) this.labels.peek();
    }

    /**
     * Appends a LinearLabel built from the arguments and returns labels.peek() cast to that type.
     */
    public final LinearLabel addPointLabel(final PointArray points, final short align, final short left, final String bottom, final short right, final PlacementMode lineAnchor) {
        this.labels.add(new LinearLabel(points, align, left, bottom, right, lineAnchor));
        return (LinearLabel) this.labels.peek();
    }

    /**
     * Returns null when no placed label overlaps. Returns the single overlapping label if its
     * isForced() is true. Otherwise, with one non-forced overlap or two or more overlaps, it
     * returns the label itself. Example: one forced neighbour B gives B; two neighbours give
     * label.
     */
    final AbstractLabel overlapsOrNull(final AbstractLabel label) {
        AbstractLabel overlapping = null;
        for (int i = 0; i < this.placedLabels.size(); ++i) {
            final AbstractLabel placed = (AbstractLabel) this.placedLabels.get(i);
            if (overlaps(label, placed)) {
                if (overlapping != null || i < 0) {
                    return label;
                }
                overlapping = placed;
            }
        }
        if (overlapping == null || overlapping.isForced()) {
            return overlapping;
        }
        return label;
    }

    final void addPlaced(final AbstractLabel label) {
        // Marks the label so that layoutLabels leaves it visible, and makes it an obstacle for
        // later overlap queries.
        label.removed = true;
        this.placedLabels.add(label);
    }

    // Hides later labels with the same text that are too close to the given one.
    final void hideNearbyDuplicates(final int index, final String text) {
        final AbstractLabel label = (AbstractLabel) this.labels.get(index);
        // max is the longer side of the view bounds.
        final int max = Math.max(this.right - this.left, this.bottom - this.top);
        for (int i = index + 1; i < this.labels.size(); ++i) {
            final AbstractLabel other = (AbstractLabel) this.labels.get(i);
            // Each later label must have non-null text, since equals is called on it.
            if (other.text.equals(text)) {
                // The smaller of the two modes' maxDistance values is used. If it is at least max,
                // every later label with the same text is hidden regardless of position. Otherwise
                // a label is hidden only when its box touches this label's box grown by min.
                // Example: two modes with distance 500 in an 800x600 view give max 800, so the 500
                // margin check applies.
                final int min = Math.min(label.mode.getMaxDistance(), other.mode.getMaxDistance());
                if (min < max && !Geometry.overlaps(label.left - min, Math.min(label.top, label.bottom) - label.size / 2 - min, label.right + min, Math.max(label.top, label.bottom) + label.size / 2 + min, other.left, Math.min(other.top, other.bottom) - other.size / 2, other.right, Math.max(other.top, other.bottom) + other.size / 2)) {
                    continue;
                }
                other.hidden = true;
            }
        }
    }

    final boolean isOutside(final int x, final int y) {
        // Points on the boundary count as outside.
        return x <= this.left || x >= this.right || y <= this.top || y >= this.bottom;
    }

    final boolean isOutsideBox(final int x1, final int y1, final int x2, final int y2) {
        // Expects x1 <= x2 and y1 <= y2; only x1 is tested against left, and only x2 against
        // right.
        return x1 <= this.left || x2 >= this.right || y1 <= this.top || y2 >= this.bottom;
    }

    final void setBounds(final int left, final int y1, final int right, final int y2) {
        this.left = left;
        // Only the y pair is ordered; left and right are stored as given.
        this.top = Math.min(y1, y2);
        this.right = right;
        this.bottom = Math.max(y1, y2);
    }

    /**
     * Returns the first label among the first labelCount entries that meets all of these: it is a
     * LinearLabel, it is a different object, it is not linked, removed or hidden, it has equal
     * text, and its first or last point is exactly (x, y). Returns null if there is none.
     */
    final LinearLabel findSharedLine(final int x, final int y, final LinearLabel label) {
        LinearLabel match = null;
        for (int i = 0; i < this.labelCount; ++i) {
            if (this.labels.get(i) instanceof LinearLabel) {
                final LinearLabel candidate = (LinearLabel) this.labels.get(i);
                if (candidate != label && !candidate.linked && !candidate.removed && !candidate.hidden && candidate.text.equals(label.text)) {
                    if (candidate.points.getX(0) == x && candidate.points.getY(0) == y) {
                        match = candidate;
                        break;
                    }
                    if (candidate.points.getX(candidate.points.getCount() - 1) == x && candidate.points.getY(candidate.points.getCount() - 1) == y) {
                        match = candidate;
                        break;
                    }
                }
            }
        }
        return match;
    }

    final void replaceLabel(final AbstractLabel label, final AbstractLabel replacement, final int index, final boolean alsoPlaced) {
        int labelIndex = -1;
        // Matches by identity, not equals.
        for (int size = this.labels.size(), i = 0; i < size; ++i) {
            if (this.labels.get(i) == label) {
                labelIndex = i;
                break;
            }
        }
        if (labelIndex == -1) {
            throw new Error("Internal Error: Label not found in labels list.");
        }
        // The replacement takes the label's old slot, and the label moves to index, overwriting
        // what was there. Example: [A,B,C] with replaceLabel(C,R,0,...) becomes [C,B,R]. If index
        // equals the old slot, the slot ends up holding label.
        this.labels.set(labelIndex, replacement);
        this.labels.set(index, label);
        // With alsoPlaced, the replacement also takes the label's spot in placedLabels, and an
        // Error is thrown if it is not there.
        if (alsoPlaced) {
            int placedIndex = -1;
            for (int j = 0; j < this.placedLabels.size(); ++j) {
                if (this.placedLabels.get(j) == label) {
                    placedIndex = j;
                    break;
                }
            }
            if (placedIndex == -1) {
                throw new Error("Internal Error: Label not found in placed labels list.");
            }
            this.placedLabels.set(placedIndex, replacement);
        }
    }
}
