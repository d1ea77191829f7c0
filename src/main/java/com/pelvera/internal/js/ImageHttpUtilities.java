/*
 * Uploads a bitmap as a base64 JPEG inside a URL-encoded form POST, off the main thread.
 * uploadImageToUrl starts an AsyncTask whose background step calls postImageToSite and returns the
 * HTTP status. The post-execute step then maps that status to one of the two ImageUploadCallbacks
 * methods. An IOException is turned into status 0, so it reaches the failure callback.
 */
package com.pelvera.internal.js;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.pelvera.internal.utilities.DebugLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class ImageHttpUtilities
{
    private static final String TAG = "ImageUtilities";
    
    public static void uploadImageToUrl(Bitmap image, String url, int compression, ImageUploadCallbacks callbacks)
    {
        // Returns at once; the callbacks run later on the main thread, because AsyncTask calls
        // onPostExecute there.
        new UploadImageTask(image, url, compression, callbacks).execute();
    }
    
    /**
     * Make the HTTP request to put the image on the given site.  Call from background thread.
     * @param image Image to upload.
     * @param url URL of the site to upload to.
     * @param compression JPEG compression (0-100) to apply to the image.
     * @return The result code from the server.
     * @throws IOException If the request failed.
     */
    static Integer postImageToSite(Bitmap image, String url, int compression) throws IOException
    {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        
        String contentType = "application/x-www-form-urlencoded;charset=UTF-8";
        post.setHeader("Content-Type", contentType);
        
        // The image is JPEG-compressed at the given quality and base64-encoded before form
        // encoding, so the body is the photo field holding that text, percent-escaped as UTF-8.
        String encodedString = ImageCaptureUtilities.base64StringFromBitmap(image, compression);
        
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
        BasicNameValuePair imageForPost = new BasicNameValuePair("photo", encodedString);
        pairs.add(imageForPost);
        
        post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        
        // Only the status code is used; the response body is not read.
        HttpResponse response = httpClient.execute(post);
        
        // check result
        int responseCode = response.getStatusLine().getStatusCode();
        return responseCode;
    }

    public interface ImageUploadCallbacks
    {
        void imageUploadSuccess();
        void imageUploadFailure(Error error);
    }

    static class UploadImageTask extends AsyncTask<Void, Void, Integer>
    {
        private Bitmap image;
        private String url;
        private int compression;
        private ImageUploadCallbacks callbacks;

        public UploadImageTask(Bitmap image, String url, int compression, ImageUploadCallbacks callbacks)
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

            // Starts at 0, so an IOException from the post yields 0, which is not HTTP_OK and
            // becomes a failure callback; other exception types are not caught here.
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
            // Any status other than exactly 200 counts as failure, so 201 also reaches
            // imageUploadFailure, with the code in the message.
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
}
