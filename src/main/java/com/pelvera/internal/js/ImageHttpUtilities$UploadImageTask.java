package com.pelvera.internal.js;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.pelvera.internal.utilities.DebugLog;

import java.io.IOException;
import java.net.HttpURLConnection;

class ImageHttpUtilities$UploadImageTask extends AsyncTask<Void, Void, Integer>
{
    private Bitmap image;
    private String url;
    private int compression;
    private ImageHttpUtilities$ImageUploadCallbacks callbacks;
    
    public ImageHttpUtilities$UploadImageTask(Bitmap image, String url, int compression, ImageHttpUtilities$ImageUploadCallbacks callbacks)
    {
        this.image = image;
        this.url = url;
        this.compression = compression;
        this.callbacks = callbacks;
    }
    
    @Override
    protected Integer doInBackground(Void... _unused)
    {
        DebugLog.i("ImageUtilities", "Starting image upload: " + url);
        
        // 0 never matches HTTP 200, so an IOException is reported as a failure.
        int responseCode = 0;
        try
        {
            responseCode = ImageHttpUtilities.postImageToSite(image, url, compression);
        }
        catch (IOException exception)
        {
            // the responseCode will be 0, which means an error will be reported in the callback
        }
        
        return responseCode;
    }
    
    @Override
    protected void onPostExecute(Integer result)
    {
        DebugLog.i("ImageUtilities", "Response from server for image upload: " + result.intValue());
        // Only 200 is treated as success; other 2xx codes report a failure.
        if(result.intValue() != HttpURLConnection.HTTP_OK)
        {
            Error error = new Error("Image upload failed with result code: " + result.intValue());
            callbacks.imageUploadFailure(error);
        }
        else
        {
            callbacks.imageUploadSuccess();
        }
    }
}
