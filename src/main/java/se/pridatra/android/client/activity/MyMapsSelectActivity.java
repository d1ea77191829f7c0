/*
 * Lets the user tick maps in a checkbox list and start downloading them, with a subtitle showing
 * the total of the ticked maps and the space left. A MapDownloadHelper owns the map list and the
 * download work. It is kept across configuration changes by
 * onRetainCustomNonConfigurationInstance, or handed over through ObjectStash under an intent extra
 * key. The helper reports back through the DownloadListener methods. Those methods post their UI
 * work with runOnUiThread. When the user confirms, the listener is detached, the ticked routes go
 * to the helper, and the activity finishes.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.download.DownloadListener;
import se.pridatra.android.client.download.MapDownloadHelper;
import se.pridatra.android.client.platform.FileStorage;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.palette.api.AppServices;
import se.pridatra.model.Trip;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.util.Utils;

public class MyMapsSelectActivity extends BaseActivity implements DownloadListener {

	CompositeAdapter<MyMapSelectItem> mapAdapter;
	private Button downloadButton;
	private ListView listView;

	private MapDownloadHelper hybridHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When ensureStarted returns false, nothing below runs, so the views, adapter and helper
		// stay null.
		if (!ensureStarted())
			return;

		setContentView(R.layout.activity_my_maps_select);

		listView = (ListView) findViewById(android.R.id.list);
		downloadButton = (Button) findViewById(R.id.button1);

		mapAdapter = new CompositeAdapter<MyMapSelectItem>(this, R.layout.composite_list_item_two_row_with_checkbox);
		listView.setAdapter(mapAdapter);

		setTitle(getString(R.string.HYBRID_SELECT_MAP_TITLE));

		// The helper is looked up in order: the instance retained over a rotation, then the stash
		// entry whose id is in the "hybridHelper" extra (0 when absent), and only then a new
		// helper.
		hybridHelper = (MapDownloadHelper) getLastCustomNonConfigurationInstance();

		if (hybridHelper == null) {
			hybridHelper = (MapDownloadHelper) ObjectStash.fetch(getIntent().getIntExtra(
					"hybridHelper", 0));
			if (hybridHelper == null)
				hybridHelper = new MapDownloadHelper();
		}

		hybridHelper.setListener(this);

		// There are three cases. With no maps, the helper's task runs as a request behind a
		// progress message. With maps but a null list, loading is started. Otherwise the list is
		// filled at once through onMapsChanged.
		if (!hybridHelper.hasMaps()) {
			// start map task
			runRequest(null, getString(R.string.HYBRID_GET_MAP_LIST), hybridHelper.getTask());
		} else if (hybridHelper.getMaps() == null) {
			hybridHelper.startLoading();
		} else
			onMapsChanged(hybridHelper.getMaps());

		updateStorageLabel();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!finishing && !ensureStarted())
			return;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return hybridHelper;
	}

	/**
	 * Download button, list and handler.
	 */

	public void onClickDownloadMaps(View v) {
		// The comparison is strict, so a selection exactly equal to the free space is refused with
		// the alert.
		if (selectedSize() < availableSpace()) {
			// tell helper we are switching activities
			hybridHelper.setListener(null);
			startDownload(hybridHelper);
			finish();
		} else {
			createAlertDialog(null, Utils.getString(898), R.string.BUTTON_OK).show();
		}
	}

	private void startDownload(MapDownloadHelper helper) {
		Vector<Trip> mapList = new Vector<Trip>();

		int count = mapAdapter.getCount();
		for (int i = 0; i < count; i++) {
			if (mapAdapter.getItem(i).isChecked())
				mapList.add(mapAdapter.getItem(i).route);
		}
		helper.startDownload(mapList);
	}

	private long selectedSize() {
		long len = 0;
		int count = mapAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// Sums getProgress of each ticked route, and unticked rows add 0. An empty list gives
			// 0, which disables the download button in updateStorageLabel.
			len += mapAdapter.getItem(i).isChecked() ? mapAdapter.getItem(i).route.getProgress() : 0;
		}
		return len;
	}

	private static long availableSpace() {
		return ((FileStorage) AppServices.storage).getSize();
	}

	final void updateStorageLabel() {
		long available = availableSpace();
		long selected = selectedSize();

		// update button state
		boolean dl = selected > 0;
		downloadButton.setEnabled(dl);
		downloadButton.setClickable(dl);

		// update label
		int availableKb = (int) (available / 1024);
		int selectedKb = (int) (selected / 1024);
		// Free space is clamped at zero. For example, 5000 KB available and 6000 KB selected shows
		// 0 rather than -1000. Both values are long byte counts divided by 1024 and cast to int.
		int freeKb = availableKb - selectedKb >= 0 ? availableKb - selectedKb : 0;

		String numberSelectedString = ClientUtils.formatKbOrMb(this, selectedKb);
		String free = ClientUtils.formatKbOrMb(this, freeKb);

		setSubtitle(getString(R.string.HYBRID_TOTAL) + ": " + numberSelectedString + " " + getString(R.string.HYBRID_FREE) + ": "
				+ free);
	}

	/**
	 * DownloadListeners.
	 */

	@Override
	public final void onTaskEvent(ServerRequest task, int command, byte eventId, Object data) {
		// Every task event goes to the base class error handling.
		super.onRequestError(task, command, eventId, data);
	}

	@Override
	final public void onMapsChanged(final Trip[] maps) {
		// Map sizes are refreshed on the calling thread before the list is rebuilt on the UI
		// thread.
		hybridHelper.updateMapSizes(true);
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				dismissProgress();
				mapAdapter.clearItems();

				if (maps != null) {
					for (int i = 0; i < maps.length; ++i) {
						// Maps already done are left out of the list. Active routes start ticked,
						// and updateStorageLabel then counts them in the subtitle.
						if (maps[i].isDone()) {
							continue;
						}
						MyMapSelectItem item = new MyMapSelectItem(MyMapsSelectActivity.this, maps[i]);
						mapAdapter.addItem(item);
						if (item.route.isActive()) {
							item.checked = true;
						}
					}
				}
				mapAdapter.notifyDataSetChanged();
				updateStorageLabel();
			}
		});
	}

	@Override
	public final void onDownloadStart() {
	}

	@Override
	public final void onFinish() {
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				dismissProgress();
			}
		});
	}

	@Override
	public final void onProgress(final Trip route, final long downloaded, final long total) {
	}

	@Override
	public final void onError(final int type, final Exception e, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				String title = null;
				String msg = null;

				// For types 12 and 13, only a title is set and the message stays null. Any type
				// not listed returns without a dialog.
				switch (type) {
				case 10:
					title = getString(R.string.HYBRID_FAILED);
					msg = message;
					break;
				case 11:
					showErrorDialog(getString(R.string.HYBRID_DOWNLOAD_FAILED), e != null ? e.getMessage() : msg);
					return;

				case 12:
					title = getString(R.string.HYBRID_SPACE_TOO_SMALL);
					break;
				case 13:
					title = getString(R.string.HYBRID_MEMORYCARD_NOT_AVAILABLE);
					break;
				case 15:
					title = getString(R.string.HYBRID_DOWNLOAD_FAILED);
					msg = message;
					break;
				default:
					return;
				}
				showErrorDialog(title, msg);
			}
		});
	}

}
