/*
 * Builds an anchored, unrotated text label and tries to place it. The constructor wraps long text
 * into lines and sizes the box from the measured lines. tryPlace tries the placement mode's
 * candidate offsets around the anchor until the placer reports one as free. On later tries it may
 * instead take the spot of the first overlapping label and ask that label to move elsewhere,
 * restoring the other label if it cannot move. In the constructor, the local kind shadows the
 * inherited field, which holds the sub-priority.
 */
package prirotor.label;

import com.app.encoding.StringUtils;

public final class PointLabel extends AbstractLabel {

    private final int x;

    private final int baseY;

    public PointLabel(int x, int y, TextMeasurer measurer, String text, short layer, int subPriority, PlacementMode mode) {
        this.text = text;
        this.layer = layer;
        this.mode = mode;
        this.kind = subPriority;

        // if the text is longer than the line limit, wrap it into several lines
        int kind = mode.getRank();
        int [] size = new int[2];
        if (kind == -1 || text.length() <= kind) {
            measurer.measure(text, size);
            // The width goes into priority and the height into size.
            this.priority = (short)size[0];
            this.size = (short)size[1];
        } else {
            // run through original words and split them if needed
            String [] words = StringUtils.split(this.text, ' ');
            // Words are split at spaces, then at hyphens, and each non-final hyphen part keeps its
            // hyphen and counts one extra character; with limit 10, "North-West Bay Road" becomes
            // the lines "North-West" and "Bay Road".
            int len = 0;
            StringBuffer newText = new StringBuffer();
            int i = 0;
            while (i < words.length) {
                String [] tmp = StringUtils.split(words[i], '-');
                int j = 0;
                while (j < tmp.length) {
                    int wl = tmp[j].length();
                    // A space is counted only before the first part of a word that does not start
                    // a line.
                    boolean separator = len != 0 && j == 0;
                    boolean hyphen = tmp.length > 1 && j < tmp.length - 1;
                    if (hyphen) wl++;
                    // The limit is raised to the longest single part, so a part always fits on a
                    // fresh line and the loop cannot stall.
                    if (wl > kind) kind = wl;
                    len += (separator ? wl + 1 : wl);
                    if (len <= kind) {
                        if (separator) {
                            newText.append(" ");
                        }
                        newText.append(tmp[j]);
                        if (hyphen) {
                            newText.append("-");
                        }
                        j++;
                        if (j == tmp.length) i++;
                    } else {
                        // The part is not consumed here; the next round retries it on the new line
                        // with len reset.
                        newText.append("\n");
                        len = 0;
                    }
                }
            }
            this.text = newText.toString();
            measure(measurer);
        }

        this.x = x;
        this.baseY = y - this.size/2;
        left = this.x;
        top = this.baseY;
        right = left + priority;
        // top and bottom both start at baseY; the height is carried in size, not in the box.
        bottom = top;
    }

    private void measure(TextMeasurer measurer) {
        // The width is the widest line, and the height is the sum of all line heights.
        String [] lines = StringUtils.split(text, '\n');
        size = 0;
        priority = 0;
        int [] lineMeasure = new int[2];
        for (int i = 0; i < lines.length; i++) {
            measurer.measure(lines[i], lineMeasure);
            if (priority < lineMeasure[0]) {
                priority = (short)lineMeasure[0];
            }
            size += lineMeasure[1];
        }
    }

    /**
     * Nothing is precomputed for anchored labels.
     */
    @Override
    public final void prepare(LabelPlacer placer) {
    }

    @Override
    public final boolean tryPlace(int index, LabelPlacer placer, int tryNo) {
        // The label stays hidden unless a candidate or a replacement succeeds.
        hidden = true;
        boolean success = false;
        boolean replaced = false;

        // From try 5 onward, the first other label found overlapping may be displaced.
        boolean tryReplace = tryNo > 4;
        boolean placerChecksBounds = placer.isViewOptimized() || placer.isStrictlyInside();
        AbstractLabel conflict = null;
        int replaceIndex = -1;
        for (int q = 0; q < mode.getCandidateCount(); q++) {
            left = x + mode.getXOffset(priority, q);
            top = baseY + mode.getYOffset(size, q);
            right = left + priority;
            bottom = top;

            boolean outside = false;
            if (placerChecksBounds) {
                // The bounds test uses a box one text height tall, centered on top.
                outside = placer.isOutsideBox(this.left, this.top - this.size/2, this.right, this.top + this.size/2);
            }

            if (! outside) {
                if (tryReplace) {
                    conflict = placer.overlapsOrNull(this);
                    if (conflict == null) {
                        success = true;
                        break;
                    } else if (conflict != this) {
                        tryReplace = false;
                        replaceIndex = q;
                    } else {
                        // An overlap with itself does not count as a conflict to replace.
                        conflict = null;
                    }

                } else {
                    if (! placer.overlapsAny(this)) {
                        success = true;
                        break;
                    }
                }
            }

            // retry all candidates once more without the bounds check
            if (placerChecksBounds && ! placer.isStrictlyInside() && q == mode.getCandidateCount() - 1) {
                // This happens only when bounds were checked for view optimization rather than
                // strict placement; q = -1 becomes 0 after the increment, and clearing the flag
                // allows just one extra pass.
                placerChecksBounds = false;
                q = -1;
                continue;
            }
        }

        if (! success && conflict != null) {
            // This label takes the conflict's place in the placer, and the conflict's geometry is
            // saved so that it can be restored.
            placer.replaceLabel(conflict, this, index, true);
            conflict.removed = false;
            this.removed = true;

            int l = conflict.left;
            int r = conflict.right;
            int t = conflict.top;
            int b = conflict.bottom;
            int tox = conflict.originX;
            int toy = conflict.originY;
            short con = conflict.spacing;
            // This label moves to the candidate position where the conflict was found.
            left = x + mode.getXOffset(priority, replaceIndex);
            top = baseY + mode.getYOffset(size, replaceIndex);
            right = left + priority;
            bottom = top;
            // The displaced label retries with tryNo -1, which a line label always refuses and
            // which keeps an anchored label from starting a further replacement.
            if (conflict.tryPlace(index, placer, -1)) {
                success = true;
                replaced = true;
            } else {
                // If the displaced label cannot move, its saved geometry and flags are restored.
                conflict.left = l;
                conflict.right = r;
                conflict.top = t;
                conflict.bottom = b;
                conflict.originX = tox;
                conflict.originY = toy;
                conflict.spacing = con;
                conflict.hidden = false;
                conflict.removed = true;
                success = false;
            }
            // The placer is called again with the roles swapped; the last argument is true when
            // the swap did not work out.
            placer.replaceLabel(this, conflict, index, ! success);
        }

        if (! success) {
            // A failed label goes back to its anchor position with no offset.
            left = x;
            top = baseY;
            right = left + priority;
            bottom = top;
        } else {
            hidden = false;
            String text = this.text;
            short l = this.layer;
            placer.hideNearbyDuplicates(index, text);
            // A replacement has already put this label in the placer, so it is not added a second
            // time.
            if (! replaced) placer.addPlaced(this);
            // The origin is the left edge at the vertical middle of the text; spacing, which holds
            // the baseline angle for line labels, is 0.
            originX = left;
            originY = top + size/2;
            spacing = 0;
        }

        return success;
    }

    @Override
    public final boolean isForced() {
        // Modes with more than one candidate position count as forced.
        return mode.getCandidateCount() > 1;
    }
}
