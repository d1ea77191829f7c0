package prirotor.label;

import prirotor.DatasetIterator;
import prirotor.DelegatingNode;
import prirotor.RouteException;

/**
 * Walks the features of the wrapped iterator together with the labels made for them.
 */
public abstract class BaseLabelIterator extends DelegatingNode {
    protected BaseLabelIterator(DatasetIterator iterator) {
        super(iterator);
    }

    /**
     * Moves to the next label to draw without moving the wrapped iterator; false after the last.
     */
    public abstract boolean skip() throws RouteException;

    /**
     * The label moved to by the last successful advance or skip.
     */
    public abstract Label getCurrentLabel();
}
