package se.pridatra.android.client.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

final class LocationRecordingSelectActivity$1 implements AdapterView.OnItemClickListener {
   final LocationRecordingSelectActivity activity;

   LocationRecordingSelectActivity$1(LocationRecordingSelectActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
      ListView listView = (ListView)parent;
      // Taps on footer rows are ignored; they sit past the adapter items and are not Files.
      if(pos < listView.getCount() - listView.getFooterViewsCount()) {
         File file = (File)parent.getItemAtPosition(pos);
         LocationRecordingSelectActivity.playLocationRecording(file.getAbsolutePath());
         // Playback starts before the activity closes, so the caller sees the new recording state.
         this.activity.reloadRecordings();
      }

   }
}
