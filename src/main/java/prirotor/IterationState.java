/*
 * Query state that getIterator reuses across repeated openIterator calls.
 */
package prirotor;

public class IterationState {
	short startIndex;
	short endIndex;
	int[] lowerBounds;
	int[] upperBounds;

	public void reset() {
	}
}
