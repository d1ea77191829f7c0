package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.model.Place;
import se.pridatra.util.ImageData;

/**
 * Information on one place (put with putDestinationExtra): its name, address, distance, phone
 * and picture, with buttons to drive there and to show it on the map. While the screen shows,
 * currentHandler takes the place's picture when it arrives later (message 2, obj the image).
 */
public class DestinationInfoActivity extends BaseActivity {

    /** The handler of the information screen showing, null when none shows. */
    public static Handler currentHandler = null;

    private Place destination;
    private ImageView picture;

    public static void putDestinationExtra(Intent intent, Place place) {
        intent.putExtra("destinationInfo", ObjectStash.store(place));
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2 && msg.obj instanceof RecyclableBitmap && picture != null) {
                picture.setImageBitmap(((RecyclableBitmap) msg.obj).getBitmap());
                picture.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureStarted()) {
            return;
        }
        final int key = savedInstanceState != null ? savedInstanceState.getInt("destinationInfo", -1)
                : getIntent().getIntExtra("destinationInfo", -1);
        destination = (Place) ObjectStash.fetch(key);
        if (destination == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_destination_info);
        setTitle(destination.getName());
        ((TextView) findViewById(R.id.destination_info_name)).setText(destination.getName());
        ((TextView) findViewById(R.id.destination_info_address)).setText(destination.getDisplayText());
        ((TextView) findViewById(R.id.destination_info_distance)).setText(destination.getDistanceText());
        ((TextView) findViewById(R.id.destination_info_phone)).setText(destination.phone != null ? destination.phone : "");
        picture = (ImageView) findViewById(R.id.destination_info_image);
        final ImageData image = destination.image != null ? destination.image.data : null;
        if (image instanceof RecyclableBitmap) {
            picture.setImageBitmap(((RecyclableBitmap) image).getBitmap());
        } else {
            picture.setVisibility(View.GONE);
        }
        findViewById(R.id.destination_info_drive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuidanceDelegate.getInstance().requestDriveRoute(DestinationInfoActivity.this, destination, false, 0);
            }
        });
        findViewById(R.id.destination_info_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent map = new Intent(DestinationInfoActivity.this, ShowMapActivity.class);
                map.putExtra("Destination", ObjectStash.store(destination));
                map.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(map);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentHandler = handler;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (currentHandler == handler) {
            currentHandler = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (destination != null) {
            outState.putInt("destinationInfo", ObjectStash.store(destination));
        }
        super.onSaveInstanceState(outState);
    }
}
