/*
 * Draws a BitmapImage onto a CanvasPainter so its centre sits at x, y, scaled in scaleAndDraw by
 * the ratio reqWidth / targetWidth, and fills the area the image leaves uncovered with hideColor.
 * Scaling samples the nearest pixel, using static pixel arrays that are reused between calls and
 * reallocated when the size changes. This is why every method is static synchronized on the class.
 */
package prirotor.map.render;

import prirotor.map.draw.BitmapImage;
import prirotor.map.draw.CanvasPainter;

public final class ImageScaler {

	private static int[] scratchPixels = null, scaledPixels = null;
	
	public static synchronized void drawImage(BitmapImage layer, CanvasPainter graphics, int x, int y,
                                              int requestedWidth, int targetWidth, int hideColor) {
		//Save the current color and then set the color to the one we ask for
		int color = graphics.getColor();
		
		// scratchPixels holds the layer's pixels as read; scaleAndDraw writes its result into
		// scaledPixels.
		if (scratchPixels == null || scratchPixels.length != layer.getWidth() * layer.getHeight()) {
			scratchPixels = new int[layer.getWidth() * layer.getHeight()];
		}
		layer.readPixels(scratchPixels, 0, layer.getWidth(), 0, 0, layer.getWidth(), layer.getHeight());
		
		graphics.setColor(hideColor);
		scaleAndDraw(graphics, scratchPixels, layer.getWidth(), layer.getHeight(), x, y, requestedWidth, targetWidth);
		
		//Restore the previous color
		graphics.setColor(color);
	}
	
	private static synchronized void scaleAndDraw(CanvasPainter graphics, int[] srcPixels, int srcWidth,
                                                  int srcHeight, int x, int y, int reqWidth, int targetWidth) {
		//Reduce the values so we don't get overflow problems
		while ((reqWidth > 10000 || targetWidth > 10000) && targetWidth > 2 && reqWidth > 2) {
			reqWidth /= 2; targetWidth /= 2;
		}
		
		if (scaledPixels == null || scaledPixels.length != srcPixels.length) scaledPixels = new int[srcPixels.length];
		
		// This also keeps the divisions by targetWidth below from dividing by zero.
		if (targetWidth == 0) return;
		// Equal widths draw the pixels unscaled, centred on x, y, and fill the four bands around
		// them.
		if (reqWidth == targetWidth) {
			int destPixelX1 = x - (srcWidth / 2);
			int destPixelX2 = destPixelX1 + srcWidth;
			int destPixelY1 = y - (srcHeight / 2);
			int destPixelY2 = destPixelY1 + srcHeight;
			graphics.drawPixels(srcPixels, 0, srcWidth, destPixelX1, destPixelY1, srcWidth, srcHeight);
			
			graphics.fillRect(0, 0, destPixelX1, srcHeight);
			graphics.fillRect(destPixelX1, 0, destPixelX2 - destPixelX1, destPixelY1);
			graphics.fillRect(destPixelX2, 0, srcWidth - destPixelX2, srcHeight);
			graphics.fillRect(destPixelX1, destPixelY2, destPixelX2 - destPixelX1, srcHeight - destPixelY2);
		} else if (reqWidth > targetWidth) { 
			//Too small: scale the image up 
			int imageHeight = targetWidth * srcHeight / reqWidth;
			// The image shrinks by targetWidth / reqWidth: with a source 200 wide, reqWidth 400
			// and targetWidth 200, it is 100 wide, starts at leftX 50 and reads every second
			// source pixel.
			int imageWidth = targetWidth * srcWidth / reqWidth;
			if (imageWidth <= 0 || imageHeight <= 0) return;
			int leftX = (srcWidth - imageWidth) / 2;
			int topY = (srcHeight - imageHeight) / 2;
			int destIndex;
			int fromIndex;
			for (int destY = 0; destY < imageHeight; destY++) {
				// Destination is in the middle of the image
				destIndex = (destY + topY) * srcWidth + leftX; 
				fromIndex = reqWidth * destY / targetWidth * srcWidth;
				for (int destX = 0; destX < imageWidth; destX++) {
					scaledPixels[destIndex + destX] = srcPixels[fromIndex + reqWidth * destX / targetWidth];
				}
			}
			graphics.drawPixels(scaledPixels, topY * srcWidth + leftX, srcWidth, leftX + x - (srcWidth / 2), 
					topY + y - (srcHeight / 2), imageWidth, imageHeight);
			int destPixelX1 = leftX + x - (srcWidth / 2);
			int destPixelX2 = destPixelX1 + imageWidth;
			int destPixelY1 = topY + y - (srcHeight / 2);
			int destPixelY2 = destPixelY1 + imageHeight;
			
			graphics.fillRect(0, 0, destPixelX1, srcHeight);					
			graphics.fillRect(destPixelX1, 0, destPixelX2 - destPixelX1, destPixelY1);					
			graphics.fillRect(destPixelX2, 0, srcWidth - destPixelX2, srcHeight);
			graphics.fillRect(destPixelX1, destPixelY2, destPixelX2 - destPixelX1, srcHeight - destPixelY2);
		} else {
			//Too big: get a smaller sample
			int leftX = (srcWidth - (reqWidth * srcWidth / targetWidth)) / 2;
			int topY = (srcHeight - (reqWidth * srcHeight / targetWidth)) / 2;
			for (int destY = 0; destY < srcHeight; destY++) {
				int destIndex = destY * srcWidth;
				int fromIndex = (topY + reqWidth * destY / targetWidth) * srcWidth;
				for (int destX = 0; destX < srcWidth; destX++) {
					scaledPixels[destIndex + destX] = srcPixels[fromIndex + leftX + (reqWidth * destX / targetWidth)];
				}
			}
			graphics.drawPixels(scaledPixels, 0, srcWidth, x - (srcWidth / 2), y - (srcHeight / 2), srcWidth, srcHeight);
			
			int rectX = 0, rectY = 0, rectW = srcWidth, rectH = srcHeight;
			// Fills the side strip exposed when x is off centre and narrows the band that the top
			// or bottom fill must cover.
			if (x < (srcWidth / 2)) {
				graphics.fillRect(srcWidth / 2 + x, rectY, (srcWidth / 2) - x, rectH);
				rectW = x + (srcWidth / 2);
			} else if (x > (srcWidth / 2)) {
				graphics.fillRect(rectX, rectY, x - (srcWidth / 2), rectH);
				rectX = x - (srcWidth / 2);
				rectW -= rectX;
			}
			if (y < (srcHeight / 2)) {
				graphics.fillRect(rectX, srcHeight / 2 + y, rectW, (srcHeight / 2) - y);
			} else if (y > (srcHeight / 2)) {
				graphics.fillRect(rectX, rectY, rectW, y - (srcHeight / 2));
			}
		}
	}

	/**
	 * Draws the image without scaling, offset from the centre by x and y, and fills the exposed
	 * strips with hideColor, restoring the painter's colour afterwards.
	 */
	public static synchronized void drawCentered(BitmapImage layer, CanvasPainter graphics, int x, int y, int hideColor) {
		//Draw the image at the center
		graphics.drawImage(layer, x, y, 3);
		//Clear the outer area
		int color = graphics.getColor();
		graphics.setColor(hideColor);
		int rectX = 0, rectY = 0, rectW = layer.getWidth(), rectH = layer.getHeight();
		// For example, with width 200 and x = 80, the strip from 180 with width 20 is filled and
		// rectW becomes 180 for the vertical fill.
		if (x < layer.getWidth() / 2) {
			graphics.fillRect(layer.getWidth() / 2 + x, rectY, (layer.getWidth() / 2) - x, rectH);
			rectW = layer.getWidth()/2 + x;
		} else if (x > layer.getWidth() / 2) {
			graphics.fillRect(rectX, rectY, x - (layer.getWidth() / 2), rectH);
			rectX = x - (layer.getWidth() / 2);
			rectW -= rectX;
		}
		if (y < layer.getHeight() / 2) {
			graphics.fillRect(rectX, layer.getHeight() / 2 + y, rectW, (layer.getHeight() / 2) - y);
		} else if (y > layer.getHeight() / 2) {
			graphics.fillRect(rectX, rectY, rectW, y - (layer.getHeight() / 2));
		}
		graphics.setColor(color);		
	}
}
