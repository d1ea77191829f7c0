/*
 * Shows a weather forecast for the position passed in the launching intent. onCreate turns the
 * "position" float array into a GeoPoint and starts one weather request with progress shown. Each
 * answer arrives in onResultReceived, which appends a WeatherItem to the shared list and messages
 * the handler. The handler inflates every item not yet shown, but only while the screen is
 * visible. onPause finishes the activity, so each visit starts a fresh request.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.model.GeoPoint;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;

public class ShowWeatherActivity extends BaseActivity implements ResponseListener{

  /**
   * Written by onResultReceived and read by the handler. Both synchronize on the list itself, so
   * an item cannot be added halfway through a pass.
   */
  ArrayList<WeatherItem> weatherItems;

  /** How many of weatherItems the handler has gone through, an item without a picture included. */
  int handledItems;

  /**
   * Set in onResume only when the core is started and cleared in onPause. While it is false, the
   * handler skips all view work.
   */
  boolean visible;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Stops here when the base activity reports the core is not started, so the layout and the item
    // list are never created.
    if(!ensureStarted())
      return;

    float[] position = getIntent().getFloatArrayExtra("position");

    setContentView(R.layout.activity_show_weather);

    GeoPoint geoPoint = new GeoPoint(position[0],position[1]);

    weatherItems = new ArrayList<WeatherItem>();

    int displayWidth =getWindowManager().getDefaultDisplay().getWidth();
    // The pixel size of a new TextView's default text is what goes to the request as its text
    // width.
    int textWidth = (int)new TextView(this).getTextSize();               
    boolean large = true;
    // The theme foreground colour, with its alpha removed by ClientUtils.
    int fgColor = ClientUtils.stripAlpha(getResources().getColor(R.color.COL_FG));


    ServerRequest request = ServerRequest.createWeatherRequest(geoPoint, 
        5, 
        displayWidth, 
        textWidth, 
        fgColor,
        false, 
        large, 
        this);

    runRequest(null, getString(R.string.PROGRESSPOPUP_GETTING_WEATHER_INFORMATION), request);


  }

  @Override
  protected void onResume() {
    super.onResume();    

    if(finishing)
      return;

    if(ensureStarted()){
      visible = true;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    visible = false;

    finish();
  }

  /**
   * Created in a field initializer, so it is bound to the looper of the thread that builds the
   * activity. Messages sent from the response callback are therefore handled there.
   */
  Handler handler = new Handler(){

    @Override
    public final void handleMessage(Message msg) {


      if(visible){
        LayoutInflater inflater = getLayoutInflater();

        LinearLayout container = (LinearLayout)findViewById(R.id.forecast);

        synchronized (weatherItems) {
          // Only inflate the items not gone through yet; those without a picture are left out
          for(int i=handledItems;i<weatherItems.size();i++){
            WeatherItem item = weatherItems.get(i);
            LinearLayout root = (LinearLayout)inflater.inflate(R.layout.composite_weather_item, null);

            if(item != null 
                && item.getImage() != null
                && item.getImage().getBitmap() != null){
              ((TextView)root.findViewById(R.id.headerTextView)).setText(item.getText());
              ((ImageView)root.findViewById(R.id.weather_image)).setImageBitmap(item.getImage().getBitmap());
              container.addView(root);
            }
          }
          // Set to the list size even when items were skipped for lacking a bitmap, so those items
          // are never retried.
          handledItems = weatherItems.size();
        }
      }
      // Runs on every message, even when the screen is not visible.
      dismissProgress();

    }        
  };

  @Override
  public final void onResultReceived(ServerRequest request, int requestId, Object data) {
    // Only answers with request id 31 and non-null data are used. The array gives the title at
    // index 0, the text at index 2 and the picture at index 3.
    if(requestId == 31 && data != null){
      Object[] result = (Object[])data;
      final String title = (String)result[0];
      String text = (String)result[2];

      RecyclableBitmap image = (RecyclableBitmap)result[3];


      synchronized (weatherItems) {
        weatherItems.add(new WeatherItem(text, image));
      }            

      if(title != null)
        runOnUiThread(new Runnable() {

          @Override
          public final void run() {
            setTitle(title);
          }
        });

      // Only signals the handler; building the views is left to the handler's thread.
      handler.sendEmptyMessage(0);
    }
  }

}
