/*
 * Holds a boolean that takes the first value given and afterwards changes only after `threshold`
 * differing updates in a row; any update that matches the current state restarts the count.
 */
package se.pridatra.android.client;

final class DebouncedFlag {
    final RoadQueryDelegate owner;

    private boolean state;
    private boolean first;

    private int threshold;
    private int countdown;

    public DebouncedFlag(RoadQueryDelegate owner, int threshold) {
        this.owner = owner;
        first = true;
        countdown = this.threshold = threshold;
    }

    public final DebouncedFlag update(boolean flag) {
        if (first) {
            state = flag;
            first = false;
        } else if (flag != state) {
            // With threshold 3, the third straight differing update flips the state.
            if (--countdown <= 0) {
                state = flag;
            } else {
                return this;
            }
        }
        countdown = threshold;
        return this;
    }

    public final boolean getState() {
        return state;
    }
}
