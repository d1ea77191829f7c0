/*
 * Shows the details of one traffic message and lets the user ask for a detour around it. onCreate
 * picks the message in one of three ways: from a route segment by delay index, from the route
 * guidance by message id, or from ObjectStash by key. showDetails then builds the views. A message
 * without a long description triggers a details request, and its answer (type 11) fills in the
 * fields and redraws. For urgent messages, an avoid button starts a detour request behind a
 * cancellable progress dialog. Across a configuration change, the pending request is retained, the
 * message is stashed, and the dialog's state is saved as a flag.
 */
package se.pridatra.android.client.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.gps.Core;
import se.pridatra.route.guide.Route;
import se.pridatra.tiles.RoadSegment;
import se.pridatra.tiles.TextInfo;
import se.pridatra.tiles.TrafficHeader;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.util.Utils;

public class TrafficDetailsActivity extends BaseActivity implements ResponseListener {

  TrafficMessage trafficEvent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if(!ensureStarted())
      return;

    setContentView(R.layout.activity_traffic_info);

    Bundle extras;

    // After recreation, the saved state takes the place of the intent extras. This is the Bundle
    // that onSaveInstanceState filled.
    if(savedInstanceState != null){
      extras = savedInstanceState;
    }
    else{
      extras = getIntent().getExtras();
    }

    int messageId = extras.getInt("Id", -1);
    int key = extras.getInt("key",-1);

    int startPos = extras.getInt("delayIndex", -1);

    // A detour request kept across a configuration change; it is reattached so the progress dialog
    // can cancel it and its answer comes to this screen.
    pendingRequest = (ServerRequest)getLastCustomNonConfigurationInstance();
    if(pendingRequest != null)
      pendingRequest.setListener(this);

    // A delay index wins over the other sources. The first route segment whose startIndex equals
    // it builds the message. If no segment matches, trafficEvent stays null and the generic title
    // is shown.
    if(startPos != -1){
  	  RoadSegment[] segment = Core.getInstance().navigator.getRoute().getGuidance().shapes;

  	  for(int i=0;i<segment.length;i++){
  	    if(startPos == segment[i].startIndex){
  	      this.trafficEvent = segment[i].buildMessage(Core.getInstance().navigator.getRoute(), true);
  	      break;
  	    }
  	  }
    }
    else if(extras.getBoolean("fromRoute", false) || key == -1){            
      trafficEvent = Core.getInstance().navigator.getRoute().getGuidance().findEntry(messageId);
    }
    else{
      trafficEvent = (TrafficMessage)ObjectStash.fetch(key);
    }

    String title;

    if(trafficEvent != null){
      // kind 9 is slow traffic
      if(trafficEvent.kind == 9){
        title = getString(R.string.TRAFFICEVENT_SLOW_TRAFFIC);
      }
      else{
        title = trafficEvent.getDescription();
      }
    }
    else{
      title = getString(R.string.TRAFFIC_TRAFFIC_INFO);
    }

    setTitle(title);

    // Details are fetched only when the long description is missing. The answer comes back as type
    // 11 in onResultReceived, which redraws.
    if(trafficEvent != null && trafficEvent.longDescription == null){
      Vector<TrafficMessage> l = new Vector<TrafficMessage>();
      l.addElement(trafficEvent); 
      ServerRequest request = ServerRequest.createDetailsRequest(l, this);
      runRequest(null, 
          getString(R.string.PROGRESSPOPUP_GETTING_DATA),            
          request);
    }

    // Drawn at once with what is known. It is drawn again after the details arrive.
    showDetails(trafficEvent);

    // Restores the detour progress that was showing before recreation. It is given the retained
    // request so that cancelling still reaches it.
    if(savedInstanceState != null 
        && savedInstanceState.getBoolean("showProgress"))
      showDetourProgress(pendingRequest);

  }

  @Override
  protected void onResume() {
    super.onResume();

    if(finishing)
      return;

    if(!ensureStarted())
      return;

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Forces the restored instance past the route lookup, so it reads the message from the stash
    // key saved below.
    outState.putBoolean("fromRoute", false);

    // A dialog still showing when the activity is destroyed would leak its window. It is closed
    // here, and the flag has onCreate show it again.
    if(progressDialog != null){      
      progressDialog.dismiss();
      outState.putBoolean("showProgress", true);
    }

    outState.putInt("key", ObjectStash.store(trafficEvent)); 
  } 
  /**
   * Earlier children are only hidden, not removed, so each call appends a new set of views after
   * them. The contents come from the trafficEvent field; the argument only decides whether
   * anything is drawn, and callers pass that field.
   */
  public final void showDetails(TrafficMessage event){                

    LinearLayout container = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);

    for(int i=container.getChildCount()-1;i>=0;i--){
      container.getChildAt(i).setVisibility(View.GONE);
    }

    if(event != null){

      LayoutInflater inflater = getLayoutInflater();

      LinearLayout root = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);

      LinearLayout top = (LinearLayout)inflater.inflate(R.layout.composite_traffic_info_activity_details, root, false);

      Bitmap bitmap;

      // Kind 9 gets a speed sign carrying the text info. An importance above 2 picks the
      // high-speed background, so importance 3 gives high and 2 gives medium. Other kinds use the
      // event icon from ClientUtils.
      if(trafficEvent.kind == 9){

        int resource = R.drawable.traffic_flow_speed_medium_tr;

        if(trafficEvent.importance > 2){
          resource = R.drawable.traffic_flow_speed_high_tr;
        }

        RecyclableBitmap b = GLEngine.createSpeedSignBitmap(trafficEvent.textInfo != null ? trafficEvent.textInfo.getText() : "", trafficEvent.importance , resource);

        bitmap = b.getBitmap();
      }
      else{
        RecyclableBitmap b = ClientUtils.getEventIcon(trafficEvent);
        bitmap = b.getBitmap();        
      }

      ((ImageView)top.findViewById(R.id.trafficIcon)).setImageBitmap(bitmap);

      if(trafficEvent.kind == 9){
        ((ImageView)top.findViewById(R.id.roadSign)).setVisibility(View.GONE);
      } else if(trafficEvent.textInfo != null){
        // Draw the road text as a framed sign
        ImageView roadSignView = (ImageView)top.findViewById(R.id.roadSign);

        TextInfo textInfo = trafficEvent.textInfo;

        // Sizes are given in dp and scaled by density. At scale 2, the line is 10 px, the text
        // offset 6 px, the border offset 20 px and the text size 40 px. Text bounds of 80x30 then
        // give a bitmap of w = 80 + 2*(20+10) = 140 and h = 30 + 2*(10+6) = 62.
        final float scale = getResources().getDisplayMetrics().density;
        final float lineWidth = (5f * scale);
        final float textOffset = 3f * scale;
        final float borderOffset = 10f * scale;

        String text = textInfo.getText();

        Paint p = new Paint();
        p.setTextSize(20f * scale);
        p.setStrokeWidth(lineWidth);

        Rect r = new Rect();
        p.getTextBounds(text, 0, text.length(), r);

        int h = Math.round(r.height() + 2f * (lineWidth + textOffset));
        int w = Math.round(r.width() + 2f * (borderOffset + lineWidth ));

        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bm);

        p.setStyle(Paint.Style.FILL);
        // ORing in 0xff000000 makes the 24-bit colours from TextInfo fully opaque.
        p.setColor(0xff000000 | textInfo.getBackgroundColor());
        c.drawRect(0f, 0f, w, h, p);

        // The frame stroke is centred on the bitmap edge, so only its inner half is drawn. A 1 px
        // black outline follows, inset to w-1 and h-1 so it stays inside the bitmap.
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xff000000 | textInfo.getFrameColor());
        c.drawRect(0f, 0f, w, h, p);

        p.setColor(0xff000000);
        p.setStrokeWidth(1f);
        c.drawRect(0f, 0f, w - 1, h - 1, p);

        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setColor(0xff000000 | textInfo.getTextColor());
        p.setTextAlign(Paint.Align.CENTER);

        // Centred horizontally, with the baseline lineWidth + textOffset above the bottom. In the
        // example above, that is 62 - 10 - 6 = 46.
        c.drawText(text, w / 2, h - lineWidth - textOffset,p);

        roadSignView.setImageBitmap(bm);

      }

      // The severity row appears only for severe events. Its text comes from the importance.
      if(trafficEvent.isSevere()){
        ((TextView)top.findViewById(R.id.severityText)).setText(getString(R.string.TRAFFIC_SEVERITY) + ": " + TrafficMessage.getLengthText(trafficEvent.importance));
      }else{
        ((TextView)top.findViewById(R.id.severityText)).setVisibility(View.GONE);
      }

      TextView tv = (TextView)top.findViewById(R.id.distanceText);

      // A startPos of -1 means the message has no distance, so the row is hidden.
      if(trafficEvent.startPos != -1){
        tv.setText(trafficEvent.getDistanceText());
        tv.setVisibility(View.VISIBLE);
      }else{
        tv.setVisibility(View.GONE);
      }



      root.addView(top);

      // The button toggles repeating on each click. A detour request starts only when the toggle
      // turns it on and a route exists. Turning it off sends nothing. Cancelling the progress
      // dialog flips the flag back.
      if(trafficEvent.urgent) {

        final LinearLayout root3 = (LinearLayout)findViewById(R.id.traficInfoInnerLayout); 
        View b = getLayoutInflater().inflate(R.layout.composite_destination_info_route_button, root3, false);

        ((TextView)b.findViewById(R.id.buttonText)).setText(R.string.BUTTON_AVOID);

        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)b.getLayoutParams();

        lParams.gravity = Gravity.CENTER_HORIZONTAL;

        b.setLayoutParams(lParams);

        b.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {

            trafficEvent.repeating = !trafficEvent.repeating;

            if(trafficEvent.repeating && Core.getInstance().navigator.getRoute() != null) {
              Route route = Core.getInstance().navigator.getRoute();
              String tmcl = trafficEvent.location.joinEntryIds(route.message);

              pendingRequest = ServerRequest.createAvoidInfoRequest(
                  tmcl, 
                  Core.getInstance().events.getLastPosition(), 
                  route.getSegments(), 
                  route.getOffset(),  
                  route.getKind(), 
                  TrafficDetailsActivity.this);

              showDetourProgress(pendingRequest);
            }
          }
        });

        root3.addView(b);                                    
      }                 

      // Detail text gets a 1 px separator and an address row. Unless the intent sets disableMap,
      // tapping the row opens the map with the message stashed.
      if(trafficEvent.detail != null){

        int backColor = getResources().getColor(R.color.COL_FG);

        LayoutInflater inflater3 = getLayoutInflater();

        LinearLayout root3 = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);

        LinearLayout root2 = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);

        View separator = new View(this);
        separator.setBackgroundColor(backColor);
        root2.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout addressView = (LinearLayout)inflater3.inflate(R.layout.composite_destination_info_address, root3, false);
        root3.addView(addressView);                 

        boolean disableMap = getIntent().getBooleanExtra("disableMap", false);                            

        if(disableMap)
          addressView.findViewById(R.id.arrow1).setVisibility(View.INVISIBLE);
        else{
          addressView.setClickable(true);
          addressView.setFocusable(true);
          addressView.setOnClickListener(new View.OnClickListener() {                     
            @Override
            public void onClick(View v) {
              Intent intent = ResultReceiverIntents.createIntent(TrafficDetailsActivity.this, ShowMapActivity.class);

              int key = ObjectStash.store(trafficEvent);

              // A negative key from the stash means the message was not stored, so the extra is
              // left out.
              if(key >= 0)
                intent.putExtra("trafficMessage", key);

              intent.putExtra("doNotEndGuide", true);
              startActivityForResult(intent, 0);


            }
          });
        }

        TextView addressTextView = (TextView)addressView.findViewById(R.id.addressTextView);
        addressTextView.setText(trafficEvent.detail);   
      }

      // The long description is shown trimmed, under its own header, with the row's arrow hidden.
      if(trafficEvent.longDescription != null){

        LayoutInflater inflater2 = getLayoutInflater();

        LinearLayout root2 = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);

        View header = inflater2.inflate(R.layout.composite_header_with_line, root2, false);

        ((TextView)header.findViewById(R.id.headerTextView)).setText(R.string.TRAFFIC_DESCRIPTION);

        root2.addView(header);
        String textString = trafficEvent.longDescription.trim();

        LayoutInflater inflater3 = getLayoutInflater();

        LinearLayout root3 = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);

        LinearLayout test = (LinearLayout)inflater3.inflate(R.layout.composite_destination_info_text, root3, false);
        root3.addView(test);
        TextView tv2 = (TextView)test.findViewById(R.id.TestTextView);
        tv2.setText(textString);

        test.findViewById(R.id.arrowImage).setVisibility(View.GONE);


      }

      // The footer's source line shows the road number when it is not blank. For kind 9 the line
      // is hidden, though its text may still be set. A positive timestamp shows the formatted date
      // through message 135; otherwise the location line is hidden.
      LinearLayout root2 = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);

      LinearLayout footer = (LinearLayout)getLayoutInflater().inflate(R.layout.composite_destination_info_footer, root2, false);

      footer.findViewById(R.id.footerImage).setVisibility(View.GONE);
      
      if(trafficEvent.kind == 9){
        ((TextView)footer.findViewById(R.id.footerSource)).setVisibility(View.GONE);
      }
      
      String road = trafficEvent.getRoadNumber();
      
      if(road != null && !road.trim().equals("")){
        ((TextView)footer.findViewById(R.id.footerSource)).setText(getString(R.string.GENERAL_SOURCE) + ": " + trafficEvent.getRoadNumber());
      }                

      if(trafficEvent.timestamp > 0){
        ((TextView)footer.findViewById(R.id.footerLocation)).setVisibility(View.VISIBLE);
        ((TextView)footer.findViewById(R.id.footerLocation)).setText(Utils.formatMessage(135, ClientUtils.formatDate(this, new Date(trafficEvent.timestamp))));
      }                            
      else{
        ((TextView)footer.findViewById(R.id.footerLocation)).setVisibility(View.GONE);
      }

      if(trafficEvent.timestamp > 0){
        ((TextView)footer.findViewById(R.id.footerLocation)).setVisibility(View.VISIBLE);
        ((TextView)footer.findViewById(R.id.footerLocation)).setText(Utils.formatMessage(135, ClientUtils.formatDate(this, new Date(trafficEvent.timestamp))));
      }                            
      else{
        ((TextView)footer.findViewById(R.id.footerLocation)).setVisibility(View.GONE);
      }

      root2.addView(footer);
    }        
  }

  /**
   * Non-null only while the detour progress shows. It is cleared on cancel and when a detour
   * answer arrives.
   */
  private ProgressDialog progressDialog;  

  /**
   * Kept across configuration changes through onRetainCustomNonConfigurationInstance.
   */
  ServerRequest pendingRequest = null;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {    
    return pendingRequest;
  }

  /**
   * Back or touch-outside cancels through onCancel; the Cancel button goes through onClick. Both
   * clear the dialog field, undo the repeating toggle made by the avoid button, and cancel the
   * request. The request may be null after a restore with nothing retained.
   */
  private void showDetourProgress(final ServerRequest request) {
    progressDialog = createProgressDialog(null, getString(R.string.PROGRESSPOPUP_CALCULATING_DETOUR));
    progressDialog.setCancelable(true);
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public final void onCancel(DialogInterface dialog) {
        progressDialog = null;
        if(trafficEvent != null)
          trafficEvent.repeating = !trafficEvent.repeating;

        if(request != null)
          request.cancel();
      }
    });
    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.BUTTON_CANCEL), new DialogInterface.OnClickListener() {

      @Override
      public final void onClick(DialogInterface dialog, int which) {
        progressDialog = null;
        if(trafficEvent != null)
          trafficEvent.repeating = !trafficEvent.repeating;

        if(request != null)
          request.cancel();        
      }
    });     
    progressDialog.show();        
  }


  @Override
  public final void onRequestError(ServerRequest request, final int requestType, byte code, Object data) {

    // Result code -13 for request type 38 is ignored
    if (requestType == 38){
      switch (code) {
      case -13:
        break;
      default:
        super.onRequestError(request, requestType, code, data);
        return;
      }
    }else{
      super.onRequestError(request, requestType, code, data);
    }            
  }

  /**
   * Every answer first closes the general progress.
   */
  @Override
  public final void onResultReceived(ServerRequest request, final int requestType, Object data) {

    dismissProgress();

    // Details answer: the array holds the id, long description, detail and a jam flag. The fields
    // are copied only when the id matches the shown message. showDetails touches views, so it goes
    // through runOnUiThread.
    if (requestType == 11){
      Object[] result = (Object[])data;

      int id = ((Integer) result[0]).intValue();
      String longDesc = (String)result[1];
      String detail = (String)result[2];
      boolean jam = ((Boolean)result[3]).booleanValue();

      if(trafficEvent.messageId == id){
        trafficEvent.longDescription = longDesc;                       
        trafficEvent.detail = detail;                      
      }

      runOnUiThread(new Runnable() {

        @Override
        public final void run() {                    
          showDetails(trafficEvent);                        
        }
      });            
    }
    else if(request == null || !request.isCancelled()){
      Object[] result = (Object[])data;

      final String header = (String)result[0];
      final String message = (String)result[1];

      final TrafficHeader th = (TrafficHeader)result[2];

      int[] affected = (int[])result[3];

      // On the UI thread, after the click that showed the progress: an answer that came first
      // would clear it before it is shown.
      runOnUiThread(new Runnable() {

        @Override
        public final void run() {
          if(progressDialog != null){
            progressDialog.dismiss();        
            progressDialog = null;
          }
        }
      });

      if(header != null){
        runOnUiThread(new Runnable() {

          @Override
          public final void run() {
            showMessage(header, message);
          }
        });
      }

      // Each affected id updates the message's location. This runs on the callback's thread.
      if(affected != null)
        for(int i=0;i<affected.length;i++)
          trafficEvent.location.updateAffected(affected[i]);

      // A TrafficHeader opens guidance in detour overview mode, passing the header by stash key.
      // With no header and no message to show, the screen simply goes back.
      if(th != null){
        Intent intent = new Intent(this, GuidanceActivity.class);
        intent.putExtra("detourInfo", ObjectStash.store(th));
        intent.putExtra("detour", true);
        intent.putExtra("overview", true);

        startActivity(intent);        
      }
      else if(header == null){
        runOnUiThread(new Runnable() {

          @Override
          public final void run() {
            onBackPressed();
          }
        });        
      }
    }
  }
}
