/*
 * Holds a label's public data: text, priority, size, layer, origin, spacing and a hidden flag.
 */
package prirotor.label;

public class Label {

    public short priority;

    public short size;

    public String text;

    public short layer;

    public int originX;

    public int originY;

    public boolean hidden = false;

    public short spacing = 0;

    public Label() {

        super();
    }

}
