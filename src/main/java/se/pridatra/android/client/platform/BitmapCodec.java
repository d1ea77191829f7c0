/*
 * Adapts the platform codec interface to Android: byte buffers are decoded with BitmapFactory into
 * RecyclableBitmap wrappers, each decode is reported to BitmapMemoryLog, and images are encoded
 * back to PNG. Map tiles are built as BitmapTile objects. The other methods answer from the
 * Context, the display metrics, and BaseActivity's static handler and finished flag.
 */
package se.pridatra.android.client.platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.util.BitmapMemoryLog;
import se.pridatra.android.client.util.BitmapTile;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.model.MapTile;
import se.pridatra.palette.api.Codec;
import se.pridatra.route.guide.RouteListener;
import se.pridatra.util.ImageData;

public final class BitmapCodec implements Codec {
  private Context context;
  private int cachedHeight = -1;

  public BitmapCodec(Context context) {
    this.context = context;
  }

  @Override
  public final ImageData wrapBytesRange(byte[] buffer, int offset, int len) {
    // BitmapFactory returns null for bytes it cannot decode; the allocation is still counted and
    // the null is wrapped.
    Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, offset, len);
    BitmapMemoryLog.markAllocated();
    return new RecyclableBitmap(bitmap);
  }

  @Override
  public final ImageData wrapBytes(byte[] data) {
    if (data == null) {
      return null;
    }

    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    BitmapMemoryLog.markAllocated();
    return new RecyclableBitmap(bitmap);
  }

  @Override
  public final ImageData parseBuffer(byte[] buffer) {
    if (buffer == null) {
      return null;
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    // RGB_565 stores 16 bits per pixel with no alpha, which is half the memory of the default
    // ARGB_8888.
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
    BitmapMemoryLog.markAllocated();

    // The shared counter gives each map bitmap a distinct name, such as map-0 and then map-1.
    return new RecyclableBitmap(bitmap, "map-" + RecyclableBitmap.tmpCounter.getAndIncrement(), true);
  }

  @Override
  public final byte[] encodeImage(ImageData data) {
    // Data must be a RecyclableBitmap, which is what every decode method here returns; anything
    // else fails the cast.
    RecyclableBitmap bitmap = (RecyclableBitmap) data;
    final ByteArrayOutputStream o = new ByteArrayOutputStream();
    // PNG is lossless, so the quality argument of 0 has no effect.
    bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, o);
    return o.toByteArray();
  }

  @Override
  public final MapTile decodeFrame(CountingDataInputStream in) throws IOException {
    return new BitmapTile(in);
  }

  @Override
  public final MapTile encodeFrame(
    int tx,
    int ty,
    int tz,
    int x,
    int y,
    float zoom,
    boolean outOfDate,
    long timestamp,
    long nextTimestamp,
    byte[] data
  ) {
    return new BitmapTile(tx, ty, tz, x, y, zoom, outOfDate, timestamp, nextTimestamp, data);
  }

  @Override
  public final RouteListener createBuffer() {
    return GuidanceDelegate.getInstance();
  }

  @Override
  public final int getFlags() {
    // The value -1 marks the height as not yet read, so it is fetched from the drawable once and
    // then reused.
    if (-1 == cachedHeight) {
      cachedHeight = context.getResources().getDrawable(R.drawable.traffic_accident_tr).getIntrinsicHeight();
    }
    // The cached height is scaled by 1.5 and truncated; for example, 25 px gives 37.
    return (int)(cachedHeight * 1.5);
  }

  @Override
  public final boolean isReady() {
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    windowManager.getDefaultDisplay().getMetrics(metrics);
    // Width plus height must exceed 800 pixels: 480x320 sums to exactly 800 and gives false, while
    // 480x800 gives true.
    return (metrics.widthPixels + metrics.heightPixels) > 800;
  }
  @Override
  public final void reset() {
    BaseActivity.handler.sendEmptyMessage(3);
  }
  @Override
  public final boolean isOpen() {
    return !BaseActivity.finished;
  }

  @Override
  public boolean isFinished() {
    return BaseActivity.finished;
  }
}
