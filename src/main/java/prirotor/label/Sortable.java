package prirotor.label;

/**
 * Ordered by LabelPlacer's sort.
 */
public interface Sortable {
    /**
     * Negative, zero or positive as this sorts before, with or after other.
     */
    int compareTo(Sortable other);
}
