package com.briroto.android.hal;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.net.Logger;
import com.briroto.android.ui.AvatarDrawable;

import java.io.ByteArrayOutputStream;

/**
 * Wraps a BitmapDrawable and, on demand, a JPEG-encoded copy of it; the drawable and the encoded
 * bytes are kept and released separately.
 */
class ImageDrawable implements ImageData, AvatarDrawable                                       
{
    //  Private constants.
    private static final int MODE_NONE = 0;
    private static final int MODE_SHRINK_TO_FIT = 1;
    private static final int MODE_FIT_INSIDE = 2;
    private static final int MODE_CROP = 3;
    private static final int MODE_STRETCH = 4;

    private static final int FORMAT_JPEG = 0;
    private static final int FORMAT_PNG = 1;

    public ImageDrawable()
    {
        m_drawable = null;
    }

    public ImageDrawable(BitmapDrawable drawable)
    {
        m_drawable = drawable;
    }

    /**
     * The file is decoded right away; on any failure the drawable stays null and isLoaded()
     * returns false.
     */
    public ImageDrawable(String filename, int rotation)
    {
        m_rotation = rotation;
        m_drawable = ImageDrawable.loadFromFile(filename);
    }

    @Override
    public BitmapDrawable getBitmapDrawable()
    {
        return m_drawable;
    }

    @Override
    public void setPixels(byte[] imageBytes, int width, boolean premultiply)
    {
        // Only the bytes are kept; width and premultiply are ignored, so the array is taken as
        // already encoded image data.
        m_imageBytes = imageBytes;
    }

    @Override
    public void recycle()
    {
        m_imageBytes = null;
    }

    @Override
    public byte[] getPixels()
    {
        return m_imageBytes;
    }

    @Override
    public int getLength()
    {
        return (m_imageBytes == null) ? 0 : m_imageBytes.length;
    }

    @Override
    public boolean isLoaded()
    {
        // Every call re-encodes the image and replaces any previous bytes.
        boolean result = false;

        if (m_drawable != null)
        {
            //  Release any previous bytes.
            recycle();

            try
            {
                // Crops to at most 320x320 and encodes as JPEG at quality 80, applying the stored
                // rotation.
                m_imageBytes = scaleAndCompress(m_drawable, 320, 320, ImageDrawable.MODE_CROP, m_rotation, 80);
                result = true;
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }

        return result;
    }

    @Override
    public boolean setMutable(boolean recycle)
    {
        boolean result = false;

        if (m_imageBytes != null)
        {
            // Decodes before any recycling, because recycle() nulls m_imageBytes and the decode
            // reads from it.
            m_drawable = decodeBytes(m_imageBytes);
            if (recycle)
            {
                recycle();
            }

            // A failed decode leaves m_drawable null, so the result is false even though bytes
            // were present.
            if (m_drawable != null)
            {
                result = true;
            }
        }

        return result;        
    }

    private static BitmapDrawable loadFromFile(String filename)
    {
        BitmapDrawable result = null;
        try
        {
            //  Configure the sample size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions so the sample size can be picked before
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);
            // This also clears inJustDecodeBounds, so the second decode returns a real bitmap.
            configureSampleSize(options, false);

            //  Load and decode the target.
            Bitmap bitmap = BitmapFactory.decodeFile(filename, options);

            //  Decode to a drawable.
            result = BitmapDrawableCompat.createBitmapDrawable(Resources.getSystem(), bitmap);
        }
        catch (Throwable t)
        {
            Logger.logThrowable(t, false);
            result = null;
        }

        return result;
    }

    private static BitmapDrawable decodeBytes(byte[] bytes)
    {
        BitmapDrawable result = null;
        try
        {
            //  Configure the sample size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Same two-pass decode as loadFromFile, run against the byte array instead of a file.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            configureSampleSize(options, false);

            //  Load and decode the target.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            //  Decode to a drawable.
            result = BitmapDrawableCompat.createBitmapDrawable(Resources.getSystem(), bitmap);
        }
        catch (Throwable t)
        {
            Logger.logThrowable(t, false);
            result = null;
        }

        return result;
    }

    /**
     * Sets inSampleSize to the largest power of two not above min(width, height) / 640, with a
     * minimum of 1. Example: a 3000x2000 image gives dim 3, so the scale is 2 and the result is
     * 1500x1000.
     */
    private static void configureSampleSize(BitmapFactory.Options options, boolean purgeable)
    {
        final double MAX_DIM = 640.0;

        //  Scale down by a power of two using the smallest dimension.
        int dim = (int)Math.floor(Math.min(options.outWidth, options.outHeight) / MAX_DIM);
        // Starts at the top power of two an int holds and walks down to the highest bit set in
        // dim; when dim is 0 it stops at 1.
        int scale = 1 << 30;
        while ((scale > 1) && ((dim & scale) == 0))
        {
            scale >>>= 1;
        }

        // Switches the options from the bounds-only pass to a real decode.
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        options.outWidth = 0;
        options.outHeight = 0;

        if (! purgeable)
        {
            try
            {
                // Looked up by reflection so a platform without inPurgeable fails quietly; the
                // flag is set only when purgeable is false.
                BitmapFactory.Options.class.getField("inPurgeable").set(options, true);
            }
            catch (Throwable t)
            {
            }
        }
    }

    private static byte[] scaleAndCompress(BitmapDrawable drawable, int maxWidth, int maxHeight, int scaleMode, int rotation, int jpegQuality)
    {
        // Returns null when scaleDrawable produces no bitmap, because compressBitmap skips a null
        // bitmap.
        Bitmap bitmap = scaleDrawable(drawable, maxWidth, maxHeight, scaleMode, rotation);
        return compressBitmap(bitmap, FORMAT_JPEG, jpegQuality);
    }

    /**
     * Picks the output size from scaleMode, then scales and rotates. Returns null for a null
     * drawable, a non-positive limit or an unknown mode.
     */
    private static Bitmap scaleDrawable(BitmapDrawable drawable, int maxWidth, int maxHeight, int scaleMode, int rotationDegrees)
    {
        Bitmap bitmap = null;

        if ((drawable != null) && (maxWidth > 0) && (maxHeight > 0))
        {
            //  Cache sizes.
            int srcWidth = drawable.getIntrinsicWidth();
            int srcHeight = drawable.getIntrinsicHeight();
            int dstWidth = 0;
            int dstHeight = 0;

            //  Pick the target size for the scale mode.
            if ((scaleMode == MODE_NONE) || ((srcWidth == maxWidth) && (srcHeight == maxHeight)))
            {
                //  Use the requested size.
                dstWidth = maxWidth;
                dstHeight = maxHeight;
            }
            else if ((MODE_SHRINK_TO_FIT == scaleMode) && ((srcWidth <= maxWidth) && (srcHeight <= maxHeight)))
            {
                //  Smaller than the target.  Leave as-is.
                dstWidth = srcWidth;
                dstHeight = srcHeight;
            }
            else if ((MODE_CROP == scaleMode) && ((srcWidth <= maxWidth) || (srcHeight <= maxHeight)))
            {
                //  Smaller than the target.  Leave as-is.
                dstWidth = srcWidth;
                dstHeight = srcHeight;
            }
            else if ((MODE_FIT_INSIDE == scaleMode) || (MODE_SHRINK_TO_FIT == scaleMode))
            {
                //  Scale to fit.
                double wScale = (double)maxWidth / (double)srcWidth;
                double hScale = (double)maxHeight / (double)srcHeight;
                if (wScale <= hScale)
                {
                    dstWidth = maxWidth;
                    dstHeight = (int)(wScale * srcHeight);
                }
                else
                {
                    dstWidth = (int)(srcWidth * hScale);
                    dstHeight = maxHeight;
                }
            }
            else if ((MODE_STRETCH == scaleMode) || (MODE_CROP == scaleMode))
            {
                //  Scale to fill.
                double wScale = (double)maxWidth / (double)srcWidth;
                double hScale = (double)maxHeight / (double)srcHeight;
                if (wScale >= hScale)
                {
                    dstWidth = maxWidth;
                    dstHeight = (int)(wScale * srcHeight);
                }
                else
                {
                    dstWidth = (int)(srcWidth * hScale);
                    dstHeight = maxHeight;
                }
            }
            else
            {
                //  Invalid parameter.
                return bitmap;
            }

            //  Transform?
            if ((srcWidth == dstWidth) && (srcHeight == dstHeight))
            {
                //  Just use the existing bitmap.
                bitmap = drawable.getBitmap();
            }
            else
            {
                bitmap = Bitmap.createScaledBitmap(drawable.getBitmap(), dstWidth, dstHeight, true);
            }

            //  Rotation enabled?
            if (rotationDegrees != 0)
            {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationDegrees);

                // The rotated copy is made before the source is recycled, because it reads from
                // that source.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, dstWidth, dstHeight, matrix, true);
                if (bitmap != drawable.getBitmap())
                {
                    bitmap.recycle();
                }
                bitmap = rotatedBitmap;
            }
        }

        return bitmap;
    }

    private static byte[] compressBitmap(Bitmap bitmap, int format, int quality)
    {
        byte[] result = null;

        if (bitmap != null)
        {
            //  Create the stream, compress, and store.
            Bitmap.CompressFormat compressFormat = null;
            switch (format)
            {
            case FORMAT_JPEG:
                compressFormat = Bitmap.CompressFormat.JPEG;
                break;

            case FORMAT_PNG:
                compressFormat = Bitmap.CompressFormat.PNG;
                break;

            default:
                return result;
            }

            try
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(compressFormat, quality, stream);
                result = stream.toByteArray();
                // Compression failures are only logged; the result then stays null.
                stream.close();
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }

        return result;
    }

    private BitmapDrawable m_drawable;
    private byte[] m_imageBytes = null;
    private int m_rotation = 0;
}
