package prirotor.map.draw;

/**
 * Base of the shape renderers: draws filled shapes on a painter in one color.
 */
public abstract class Renderer {
    protected final CanvasPainter painter;
    protected int color = 0xFF000000;

    protected Renderer(CanvasPainter painter) {
        this.painter = painter;
    }

    public final void setColor(int argb) {
        this.color = argb;
    }

    protected final void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        painter.fillTriangle(x0, y0, x1, y1, x2, y2);
    }
}
