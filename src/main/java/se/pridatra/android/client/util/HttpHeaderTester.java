/*
 * Fetches a headers page from the active server on a background thread and writes the response
 * headers and a text form of the body to the Android log. start2 creates and starts the thread.
 * run builds the URL from the server host and the configServerContext setting, reads the body,
 * logs each header, then turns line-break and paragraph tags into newlines before logging the
 * result. Any exception ends the attempt with a warning log.
 */
package se.pridatra.android.client.util;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pridatra.gps.Core;
import se.pridatra.core.request.ServerRequest;

public final class HttpHeaderTester extends Thread
{
    
    public static void start2()
    {
        new HttpHeaderTester().start();
    }
    
    public final void run()
    {
        try
        {
            String server = ServerRequest.getActiveServerHost();
            String context = Core.getInstance().settings.getString("configServerContext");
            String url = "http://" + server + "/" + context + "/ota/headers.jsp";
            Log.d("HttpHeaderTester", "Opening " + url);
            URL urlObj = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
            // This changes redirect handling for this connection only, not for every later
            // HttpURLConnection in the process.
            urlConnection.setInstanceFollowRedirects(false);
            
            // Each byte read is appended as one char, so multi-byte characters in the body are not
            // decoded.
            InputStream in = urlConnection.getInputStream();
            
            StringBuffer sb = new StringBuffer();
            
            int data;
            while ((data = in.read()) != -1)
            {
                sb.append((char) data);
            }
            
            // Read after the body has been consumed. HttpURLConnection lists the status line under
            // a null key, which logs as "null".
            Map<String,List<String>> headers = urlConnection.getHeaderFields();
            Set<String> keys = headers.keySet();
            
            for ( String key : keys )
            {
            	Log.d("HttpHeaderTester", key + ": " + headers.get(key));
            }
            
            in.close();
            urlConnection.disconnect();
            
            String str = sb.toString();
            
            int ind = -1;
            while ( (ind = str.indexOf("<br/>")) != -1 )
            {
            	System.out.println("before=" + str);
            	// The offset 5 is the length of "<br/>", e.g. "a<br/>b" becomes "a", a newline,
            	// then "b". Each pass replaces one tag, so the loop ends once none remain; the
            	// loops below work the same way with 3 and 4.
            	str = str.substring(0, ind) + "\n" + str.substring(ind + 5);
            	System.out.println("After=" + str);
            }

            while ( (ind = str.indexOf("<p>")) != -1 )
            {
            	str = str.substring(0, ind) + "\n" + str.substring(ind + 3);
            }
            
            while ( (ind = str.indexOf("</p>")) != -1 )
            {
            	str = str.substring(0, ind) + "\n" + str.substring(ind + 4);
            }
            
            Log.w("HttpHeaderTester", "HTTP Header" + str);
        }
        catch (Exception e)
        {
            Log.w("HttpHeaderTester", e);
        }
    }
}
