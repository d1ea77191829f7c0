/*
 * A map symbol with an optional image and optional multi-line text at a fixed integer map
 * position. It listens for data events so that its image can arrive later from the image loader;
 * until then only the text is drawn. draw projects the position to the screen, optionally frames
 * the image, then draws each newline-separated line with an optional halo. computeBounds supplies
 * the extent that layers use for culling.
 */
package prirotor.map;

import android.graphics.Color;
import prirotor.config.DataListener;
import prirotor.config.DataLoader;
import prirotor.config.MapProjection;
import prirotor.map.draw.BitmapImage;
import prirotor.map.draw.CanvasPainter;
import prirotor.map.draw.TextStyle;

public final class TextSymbol implements DataListener, MapDrawable {

  private BitmapImage image = null;

  private String text = null;

  private int x = 0;

  private int y = 0;

  private boolean background = false;

  private int textcolor = Color.BLACK;

  private boolean halo = false;

  private int halocolor = -3092272;

  private TextStyle textStyle = TextStyle.defaultStyle();

  @Override
  public final void draw(final CanvasPainter painter, final MapProjection projection) {
    final int[] pos = new int[] { this.x, this.y };

    // The same array is both source and destination, so pos holds screen coordinates afterwards.
    projection.project(pos, pos);

    final int screenX = pos[0];
    final int screenY = pos[1];

    int h;
    int w;
    // Without an image, no frame or image is drawn, and the text starts at the projected point.
    if (this.image == null) {
      h = 0;
      w = 0;
    } else {
      h = this.image.getHeight();
      w = this.image.getWidth();

      if (this.background) {
        painter.setColor(Color.BLACK);
        // The black outline lies one pixel outside the white fill, leaving a one-pixel border
        // around the image.
        painter.strokeRect(screenX - ((w / 2) + 2), screenY - ((h / 2) + 2), w + 3, h + 3);
        painter.setColor(Color.WHITE);
        painter.fillRect(screenX - ((w / 2) + 1), screenY - ((h / 2) + 1), w + 2, h + 2);
      }

      painter.drawImage(this.image, screenX, screenY, 3);

    }

    int textY = screenY + (w / 2);

    if ((this.text != null) && (this.textStyle != null)) {
      painter.setTextStyle(this.textStyle);
      painter.setColor(this.textcolor);
      int index = 0;
      int newIndex = 0;

      // Each '\n' ends a line. "A\nB" draws A at textY and B one line height below it. A trailing
      // newline draws an empty last line.
      while (true) {

        newIndex = this.text.indexOf('\n', index);

        if (newIndex == -1) {
          this.drawLabelLine(painter, this.text.substring(index), screenX, textY);
          return;
        }

        this.drawLabelLine(painter, this.text.substring(index, newIndex), screenX, textY);

        index = newIndex + 1;

        /* update y position */
        textY += this.textStyle.getLineHeight();
      }
    }

  }

  private void drawLabelLine(final CanvasPainter painter, final String text, final int x,
    final int y) {
    // The halo is four copies in the halo color, each shifted one pixel in one direction, drawn
    // under the main text.
    if (this.halo) {
      painter.setColor(this.halocolor);
      painter.drawText(text, x + 1, y, 17);
      painter.drawText(text, x - 1, y, 17);
      painter.drawText(text, x, y + 1, 17);
      painter.drawText(text, x, y - 1, 17);
    }

    painter.setColor(this.textcolor);
    painter.drawText(text, x, y, 17);
  }

  @Override
  public final void computeBounds(final int[] pos, final int[] wh, final MapProjection projection) {
    int h;
    int w;

    if (this.image != null) {
      w = this.image.getWidth();
      h = this.image.getHeight();
    } else {
      // Without an image, an 8×8 extent is assumed so the symbol can still be culled.
      h = w = 8;
    }

    // Integer division truncates the scaled size toward zero.
    w = (int) (w * projection.getMinY()) / projection.getViewWidth();
    h = (int) (h * projection.getMaxY()) / projection.getViewHeight();
    pos[0] = this.x - (w / 2);
    pos[1] = this.y - (h / 2);

    // wh receives pos plus the size, which is the opposite corner rather than a width and height.
    wh[0] = w + pos[0];
    wh[1] = h + pos[1];
  }

  public final void setPosition(final int x, final int y) {
    this.x = x;
    this.y = y;
  }

  public final void setText(final String text) {
    this.text = text;
  }

  @Override
  public final void onEvent(final Object eventType, final Object key, final Object url,
    final Object dobj) {
    // The event type is compared by reference with the loader's constant. RenderLock.refresh lets
    // the next frame include the new image.
    if (eventType == DataLoader.IMAGE_EVENT) {
      this.image = (BitmapImage) dobj;
      RenderLock.refresh();
    }
  }

  @Override
  public final void onFailure(final Object event, final Object key, final Object detail,
    final String message) {
  }

}
