/*
 * Extends Label with the placement box, the candidate count and the placement flags that
 * LabelPlacer reads and writes. compareTo gives the order in which LabelPlacer's heap sort
 * arranges labels before placing them.
 */
package prirotor.label;

public abstract class AbstractLabel extends Label implements Sortable {

    int kind;

    public int left;

    public int top;

    public int right;

    public int bottom;

    public PlacementMode mode;

    /**
     * Number of equal pieces the box is split into along its diagonal in LabelPlacer.overlaps.
     */
    byte candidateCount;

    /**
     * Set true by LabelPlacer.addPlaced; after layout, every label without it is hidden.
     */
    boolean removed;

    public AbstractLabel() {

        super();
        this.candidateCount = 1;
        this.removed = false;
    }

    public abstract void prepare(final LabelPlacer placer);

    public abstract boolean tryPlace(final int index, final LabelPlacer placer, final int tryMode);

    public boolean isForced() {
        return false;
    }

    @Override
    public final int compareTo(final Sortable sortable) {
        // Ascending order puts higher layer first, then higher kind, then lower priority, then
        // larger left+top. Example: a layer-3 label against a layer-1 label gives 1-3 = -2, so the
        // layer-3 label sorts first.
        final AbstractLabel other = (AbstractLabel) sortable;
        if (other.layer != this.layer) {
            return other.layer - this.layer;
        }
        if (other.kind != this.kind) {
            return other.kind - this.kind;
        }
        if (this.priority != other.priority) {
            return this.priority - other.priority;
        }
        return other.left + other.top - (this.left + this.top);
    }

}
