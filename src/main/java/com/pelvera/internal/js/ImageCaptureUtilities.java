package com.pelvera.internal.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Camera capture, file handling and scaling helpers for captured images.
 */
class ImageCaptureUtilities
{
    /**
     * Request code the activity must match in onActivityResult to receive the capture result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 34;
    
    /**
     * The context must be an Activity or the cast throws; with no camera app, nothing happens and
     * no error is reported.
     */
    public static void captureImage(Context context, File imageFile)
    {
        // Check preconditions
        if(context == null)
        {
            throw new IllegalArgumentException("context cannot be null");
        }
        
        if(imageFile == null)
        {
            throw new IllegalArgumentException("imageFile cannot be null");
        }
        
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full image to this file rather than returning a thumbnail.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        
        // Ensure that there's a camera activity to handle the intent
        if(takePictureIntent.resolveActivity(context.getPackageManager()) != null)
        {
            // Start the image capture intent
            ((Activity)context).startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }
    
    public static File createImageFile(Context context) throws IOException
    {
        // Creates a uniquely named empty file in the external cache directory; throws IOException
        // if it cannot be created.
        File imageFile = File.createTempFile(
                    "com_yext_xone_",  /* prefix */
                    ".jpg",         /* suffix */
                    context.getExternalCacheDir()      /* directory */
                );
        
        return imageFile;
    }

    public static boolean deleteFile(String targetImagePath)
    {
        File fdelete = new File(targetImagePath);
        // Returns false when the file is missing or could not be deleted.
        return fdelete.delete();
    }
    
    public static Bitmap fetchImageFromStorage(String targetImagePath)
    {
        // Returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(targetImagePath);
    }
    
    public static String base64StringFromBitmap(Bitmap bitmap, int compression)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // compression is the JPEG quality, 0 to 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, compression, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
    
    public static Bitmap imageScaledToBounds(String imagePath, int maxWidth, int maxHeight)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only width and height without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int photoWidth = options.outWidth;
        int photoHeight = options.outHeight;
        
        Bitmap scaledImage = null;
        
        // only need to scale if the image is larger than the max bounds
        if(maxWidth < photoWidth || maxHeight < photoHeight)
        {
            /* Now find how much to scale the image by. */
            
            // Determine whether to scale by width or by height
            boolean scaleWidth = ((float)maxWidth / (float)photoWidth) < ((float)maxHeight / (float)photoHeight);
            
            // select the dimension to compare against the max size
            int photoLarger = (scaleWidth) ? photoWidth : photoHeight;
            int maxLarger = (scaleWidth) ? maxWidth : maxHeight;
            
            int bitmapSampleSize = 1;
            // Halve while still above the bound, since inSampleSize is applied most efficiently in
            // powers of two. Example: 4000 wide to 1000 gives sample size 2 and width 2000, then
            // the matrix scales by 0.5.
            while (photoLarger/2 > maxLarger)
            {
                photoLarger /= 2;
                bitmapSampleSize *= 2;
            }
            
            // calculate the scale factor needed to fully scale the image to it's final resolution
            float bitmapScaleFactor = (float)maxLarger / (float)photoLarger;
            
            /* Now actually scale the photo. */
            
            // Get the image again, with scaling bitmap scaling (downscaling by 1/x factors of 2)
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = bitmapSampleSize;
            // Turns off density scaling so only the sample size and matrix affect the size.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap unscaledBitmap = BitmapFactory.decodeFile(imagePath, options);
            
            // Create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // Resize the bit map
            matrix.postScale(bitmapScaleFactor, bitmapScaleFactor);
            
            // Recreate the new scaled Bitmap
            scaledImage = Bitmap.createBitmap(unscaledBitmap, 0, 0, unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), matrix, true);
        }
        else
        {
            // the photo is already smaller than the maximum size
            scaledImage = fetchImageFromStorage(imagePath);
        }
        
        return scaledImage;
    }
}
