/*
 * Lists recorded location files from the app's storage; tapping one plays it through
 * playLocationRecording and then finishes the screen with results for its caller.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.location.LocationRecordPlayer;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.palette.api.AppServices;

public class LocationRecordingSelectActivity extends BaseActivity {
   CompositeAdapter<File> recordingAdapter;
   private ListView recordingList;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(ensureStarted()) {
    	  this.setContentView(R.layout.activity_location_record_select);
    	  setTitle("Location recordings");

    	  this.recordingList = (ListView)this.findViewById(android.R.id.list);
    	  // The adapter is created and attached only once, so a later call reuses it.
    	  if(recordingAdapter == null) {
    		  recordingAdapter = new CompositeAdapter<>(this, R.layout.composite_list_item_two_row_no_icon);
    		  recordingList.setAdapter(recordingAdapter);
    	  }

    	  File[] files = LocationRecordPlayer.listRecordFiles(AppServices.storage.getStoreName());
    	  // Clearing first keeps a repeated load from adding the same files twice.
    	  recordingAdapter.clearItems();
    	  recordingAdapter.addAllArray(files);
    	  recordingAdapter.notifyDataSetChanged();

    	  recordingList.setOnItemClickListener(new RecordingClickListener(this));
      }
   }

   protected final void reloadRecordings() {
      // Despite the name, this reloads nothing: it finishes the activity, passing results back
      // through ResultReceiverIntents.
      ResultReceiverIntents.finishWithResults(this);
   }

   private static final class RecordingClickListener implements AdapterView.OnItemClickListener {
      final LocationRecordingSelectActivity activity;

      RecordingClickListener(LocationRecordingSelectActivity activity) {
         this.activity = activity;
      }

      @Override
      public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
         ListView listView = (ListView)parent;
         // Only positions before any footer rows are files; taps on footers are ignored.
         if(pos < listView.getCount() - listView.getFooterViewsCount()) {
            File file = (File)parent.getItemAtPosition(pos);
            LocationRecordingSelectActivity.playLocationRecording(file.getAbsolutePath());
            this.activity.reloadRecordings();
         }

      }
   }
}
