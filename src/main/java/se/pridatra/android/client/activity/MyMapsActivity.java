/*
 * Lists the user's finished offline maps, with rows to download more maps or update all of them,
 * and a managed mode for deleting maps. MapDownloadHelper does the loading and downloading. The
 * activity registers itself as the helper's listener on each resume, and the helper's callbacks
 * rebuild the list adapter or update a progress dialog on the UI thread. The helper is kept across
 * configuration changes through the non-configuration instance, and a few UI flags are kept in the
 * saved instance state.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.download.DownloadListener;
import se.pridatra.android.client.download.MapDownloadHelper;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.model.Trip;
import se.pridatra.palette.api.AppServices;

@SuppressWarnings("unchecked")
public class MyMapsActivity extends BaseActivity implements DownloadListener {
	ListView listView;
	/**
	 * Replaced by setupAdapter each time managed mode flips, because the row layout depends on the
	 * mode.
	 */
	CompositeAdapter<RowItem> adapter;

	/**
	 * Shared with MyMapsSelectActivity through an ObjectStash key, and handed back across
	 * configuration changes by onRetainCustomNonConfigurationInstance.
	 */
	MapDownloadHelper hybridHelper;
	/**
	 * Set once the user accepts the extra confirmation in updateAllMaps, or enables the maps from
	 * the back-key dialog, so that prompt is not asked again while this state lives.
	 */
	boolean verified3G;
	/**
	 * Set in onMapsChanged when a rebuilt list has grown compared with a non-empty previous one;
	 * it makes the back key offer to enable the maps.
	 */
	boolean hasDownloadedMaps;

	boolean isInManagedMode;
	/**
	 * Last progress message, reused when the download dialog is rebuilt; it is cleared whenever
	 * progress is dismissed so stale text is not shown.
	 */
	String progressText = null;
	View footerView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When ensureStarted is false, no views or helper are set up; onResume checks it again
		// before touching them.
		if (ensureStarted())
		{
			setContentView(R.layout.activity_my_maps);
			
			listView = (ListView) findViewById(android.R.id.list);
			TextView textView = (TextView) findViewById(R.id.text2);
			textView.setText("Copyright \u00a9 Prirotor by Idevio");
			
			if (savedInstanceState != null) {
				hasDownloadedMaps = savedInstanceState.getBoolean("hasDownloadedMaps");
				verified3G = savedInstanceState.getBoolean("verified3G");
				isInManagedMode = savedInstanceState.getBoolean("isInManagedMode");
				progressText = savedInstanceState.getString("progressText");
			}

			// Reusing the retained helper lets a download that is still running survive a rotation
			// instead of starting a new helper.
			hybridHelper = (MapDownloadHelper)getLastCustomNonConfigurationInstance();
			if (hybridHelper == null) {
				hybridHelper = new MapDownloadHelper();
			}
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// New downloads are blocked while existing maps need an update. Otherwise the
					// helper object cannot go in an Intent, so it is stored and only its integer
					// key is passed.
					if (parent.getItemAtPosition(position) instanceof DownloadMapsItem) {
						if (!hybridHelper.needsUpdate()) {
							int key = ObjectStash.store(hybridHelper);
							Intent intent = 
								ResultReceiverIntents.createIntent(MyMapsActivity.this, MyMapsSelectActivity.class);
							intent.putExtra("hybridHelper", key);
			
							startActivityForResult(intent, 0);
						} else {
							showNewVersionDialog();
						}
					} else if (parent.getItemAtPosition(position) instanceof UpdateAllItem) {
							updateAllMaps();
					}
				}
			});

			listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					AdapterView.AdapterContextMenuInfo adapterMenuInfo;
					// Context menus from other sources may carry a different info type; those are
					// logged and ignored.
					try {
						adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
					} catch (ClassCastException e) {
						AppServices.logger.logError("Bad menuInfo", e);
						return;
					}
					RowItem item = (RowItem)listView.getItemAtPosition(adapterMenuInfo.position);
					// Only map rows offer Delete, and its item id 0 is what onContextItemSelected
					// matches.
					if (item instanceof MyMapItem)
					{
						menu.setHeaderTitle(item.toString());
						menu.add(0, 0, 0, getString(R.string.BUTTON_DELETE));
					}
				}
			});
			
			listView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// In managed mode, releasing a touch anywhere on the list leaves the mode and
					// consumes the event, so rows are not clicked.
					if (isInManagedMode && event.getAction() == MotionEvent.ACTION_UP) {
						toggleManagedMode();
						return true;
					}
					return false;
				}
			});
			
			// The adapter must exist before onResume, because the onboard-unavailable branch and
			// onMapsChanged both use it.
			setupAdapter();
			
			setTitle(getString(R.string.HYBRID_SETTINGS_TITLE));
			runRequest(null, getString(R.string.GENERAL_LOADING), null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the text here means a dialog rebuilt after resume starts blank until the next
		// onProgress.
		progressText = null;
		dismissProgress();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!finishing && ensureStarted()) {
			hybridHelper.setListener(this);
			if (MapDownloadHelper.isOnboardAvailable()) {
				// While downloading with maps already known, the list is rebuilt directly from
				// them. In every other case loading is restarted, and getTask is also called when
				// no maps are known yet.
				if (hybridHelper.getDownloading()) {
					if (hybridHelper.getMaps() == null) {
						hybridHelper.startLoading();
					} else {
						onMapsChanged(hybridHelper.getMaps());
					}
				} else {
					hybridHelper.startLoading();
					if (hybridHelper.getMaps() == null) {
						hybridHelper.getTask();
					}
				}
			} else {
				// Without onboard support, the list is emptied and the error text is shown
				// instead.
				adapter.clearItems();
				adapter.notifyDataSetChanged();
				final TextView errorTextView = (TextView) findViewById(R.id.text1);
				if (errorTextView != null) {
					errorTextView.setVisibility(View.VISIBLE);
				}
				dismissProgress();
			}
			showDownloadDialog();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A helper that is still downloading is left running; only an idle one is stopped and
		// released.
		if (hybridHelper != null && !hybridHelper.getDownloading()) {
			hybridHelper.stop();
			hybridHelper = null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("hasDownloadedMaps", hasDownloadedMaps);
		outState.putBoolean("verified3G", verified3G);
		outState.putBoolean("isInManagedMode", isInManagedMode);
		outState.putString("progressText", progressText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return hybridHelper;
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(R.menu.mymaps, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		// Returning false in managed mode keeps the options menu from showing at all.
		if (!isInManagedMode) {
			MenuItem updateall = menu.findItem(R.id.menu_item_updateall);
			MenuItem manage = menu.findItem(R.id.menu_item_manage);
			if (hybridHelper != null && hybridHelper.needsUpdate()) {
				updateall.setVisible(true);
			} else {
				updateall.setVisible(false);
			}
			// A fresh MyMapItem is only a type probe, so Manage shows only when at least one map
			// row is listed.
			if (adapter != null && adapter.containsSameType(new MyMapItem(this))) {
				manage.setVisible(true);
			} else {
				manage.setVisible(false);
			}
			return super.onPrepareOptionsMenu(menu);
		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_updateall:
				updateAllMaps();
				return true;
			case R.id.menu_item_manage:
				toggleManagedMode();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo;
		try {
			adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			AppServices.logger.logError("Bad menuInfo", e);
			return false;
		}
		
		switch (item.getItemId()) {
		case 0:
			// A non-map row falls through to return false, so the menu event continues to other
			// handlers.
			RowItem rowItem = (RowItem)listView.getItemAtPosition(adapterMenuInfo.position);
			if (rowItem instanceof MyMapItem)
			{
				hybridHelper.deleteMap(((MyMapItem)rowItem).getRoute());
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		// In managed mode Back only leaves that mode. After a download while the maps are
		// disabled, it asks first and finishes only from the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && isInManagedMode) {
			toggleManagedMode();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && hasDownloadedMaps && 
				!HybridSettings.isEnabled()) {
			// Later just finishes. Use My Maps enables the setting, saves it and then finishes;
			// the dialog is not cancelable, so one answer is required.
			AlertDialog d = showChoiceDialog(
					null,
					getString(
							R.string.HYBRID_ACTIVATE_MY_MAPS_QUESTION),
					R.string.BUTTON_LATER,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MyMapsActivity.this.finish();
						}
					}, R.string.HYBRID_USE_MY_MAPS,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							verified3G = true;
							HybridSettings.setEnabled(true);
							HybridSettings.save();
							MyMapsActivity.this.finish();
						}
					});
			d.setCancelable(false);
			d.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public final void onTaskEvent(ServerRequest request,
			int errorCode, byte severity, Object errorInfo) {
		super.onRequestError(request, errorCode, severity, errorInfo);
	}

	@Override
	public final void onMapsChanged(final Trip[] trips) {
		progressText = null;
		dismissProgress();
		hybridHelper.updateMapSizes(false);

		runOnUiThread(new Runnable() {
			public void run() {
				updateStatusText();
				// The count is taken before clearing and includes the action rows. Example: one
				// map plus Download gives 2; two maps plus Download gives 3 > 2, so
				// hasDownloadedMaps becomes true. The mapcount > 0 test keeps the first fill from
				// counting.
				int mapcount = adapter.getCount();
				adapter.clearItems();
				boolean hasItems = false;

				if (trips != null) {
					for (int i = 0; i < trips.length; i++) {
						// Only trips that report isDone are listed; unfinished ones get no row.
						if (trips[i].isDone()) {
							adapter.addItem(new MyMapItem(MyMapsActivity.this, trips[i]));
							hasItems = true;
						}
					}
				}
				
				//Show footer if there are no loaded maps and no items have been added.  Otherwise list is empty.
				if (!hasItems && listView.getFooterViewsCount() <= 0)
				{
					listView.addFooterView(footerView);
					// The adapter is set again after adding the footer so the list includes the
					// footer view.
					listView.setAdapter(adapter);
				}
				else if (hasItems && listView.getFooterViewsCount() > 0)
					listView.removeFooterView(footerView);
				
				// Managed mode lists only map rows, so every row can be deleted.
				if (!isInManagedMode) {
					adapter.addItem(new DownloadMapsItem(MyMapsActivity.this, (byte) 0));
					if (hybridHelper != null && hybridHelper.needsUpdate() &&
							trips != null && trips.length > 0) {
						adapter.addItem(new UpdateAllItem(MyMapsActivity.this, (byte) 0));
					}
					if (mapcount > 0 && !hasDownloadedMaps &&
							adapter.getCount() > mapcount) {
						hasDownloadedMaps = true;
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public final void onDownloadStart() {
		runOnUiThread(new Runnable() {
			public void run() {
				showDownloadDialog();
			}
		});
	}

	@Override
	public final void onFinish() {
		runOnUiThread(new Runnable() {
			public void run() {
				progressText = null;
				dismissProgress();
				hybridHelper.getTask();
				showDownloadDialog();
			}
		});
	}

	@Override
	public final void onProgress(final Trip trip, final long bytesDownloaded, final long bytesTotal) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The null check must come before the synchronized block, which would throw on a
				// null monitor. The message is the trip id, a newline, then "downloaded / total".
				if (progressDialog == null) {
					return;
				}
				synchronized(progressDialog) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressText = trip.getId() + "\n" +
							ClientUtils.formatBytesAuto(MyMapsActivity.this,
									bytesDownloaded) + " / " +
							ClientUtils.formatBytesAuto(MyMapsActivity.this,
									bytesTotal);
						progressDialog.setMessage(progressText);
					}
				}
			}
		});
	}

	@Override
	public final void onError(final int errorCode, final Exception e, final String error) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Codes 10 and 14 share a message. Code 11 shows the exception message and 15
				// shows the error string. Any other code shows nothing.
				switch (errorCode) {
					case 10:
					case 14:
						showError(getString(R.string.HYBRID_FAILED), error);
						break;
					case 12:
						showError(getString(R.string.HYBRID_SPACE_TOO_SMALL), null);
						break;
					case 11:
						showError(getString(R.string.HYBRID_DOWNLOAD_FAILED),
							e != null ? e.getMessage() : null);
						break;
					case 15:
						showError(getString(R.string.HYBRID_DOWNLOAD_FAILED),
								error != null ? error : null);
						break;
					case 13:
						showError(getString(R.string.HYBRID_MEMORYCARD_NOT_AVAILABLE), null);
						break;
				}
			}
		});
	}

	// Shows either the available-updates notice or the date of the last map update.
	private void updateStatusText() {
		if (hybridHelper != null && !hybridHelper.needsUpdate()) {
			// An empty stored date is treated like a missing one and clears the subtitle.
			if (HybridSettings.getLastUpdated() != null && !HybridSettings.getLastUpdated().equals("")) {
				setSubtitle(getString(R.string.HYBRID_UPDATED) + " " + HybridSettings.getLastUpdated());
			} else {
				setSubtitle((String) null);
			}
		} else {
			setSubtitle(getString(R.string.HYBRID_UPDATES_AVAILABLE));
		}
	}
	
	void showDownloadDialog() {
		// Returns early unless a download is running and no dialog is showing, so repeated calls
		// from onResume, onDownloadStart and onFinish never stack dialogs.
		if (!hybridHelper.getDownloading() ||
				progressDialog != null && progressDialog.isShowing())
		{
			return;
		}
		
		progressDialog = createProgressDialog(getString(
				R.string.HYBRID_DOWNLOAD_TITLE), progressText);
		progressDialog.setCanceledOnTouchOutside(false);
		// Cancelling with Back goes through the same confirmation as the Cancel button instead of
		// just closing the dialog.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				confirmCancelDownload();
			}
		});
		progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.BUTTON_CANCEL),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						confirmCancelDownload();
					}
		});
		// Keeps the screen on while the download dialog is up.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		progressDialog.show();
	}
	
	/**
	 * Cancelling has already dismissed the progress dialog, so No shows it again if the download
	 * is still running, and Yes pauses the download.
	 */
	protected final void confirmCancelDownload() {
		AlertDialog d = showChoiceDialog(
			null,
			getString(R.string.HYBRID_CANCEL_DOWNLOAD_QUESTION),
			R.string.BUTTON_NO,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (hybridHelper.getDownloading()) {
								progressDialog.show();
							}
						}
					});
				}
			},
			R.string.BUTTON_YES,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					hybridHelper.pauseDownload();
				}
			});
		d.setCancelable(false);
		d.show();
	}
	
	
	/**
	 * When an update is needed, the user confirms first; if the config count is 2 and verified3G
	 * is unset, a second confirmation follows. Without pending updates, only an information dialog
	 * is shown.
	 */
	final void updateAllMaps() {
		if (hybridHelper.needsUpdate()) {
			AlertDialog c = showChoiceDialog(
				null,
				getString(R.string.HYBRID_NEW_MAP_DATA_WILL_NOW_BE_DOWNLOADED_WOULD_YOU_LIKE_TO_PROCEED_QUESTION),
				R.string.BUTTON_YES,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (AppServices.config.getCount() == 2 &&
								!verified3G) {
							AlertDialog t = showChoiceDialog(
								null,
								getString(R.string.HYBRID_PROCEED_3G_DOWNLOAD_QUESTION),
								R.string.BUTTON_NO,
								null,
								R.string.BUTTON_YES,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										verified3G = true;
										runOnUiThread(new Runnable() {
											public void run() {
												hybridHelper.updateMaps();
											}
										});
									}
								});
							t.setCancelable(false);
							t.show();
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									hybridHelper.updateMaps();
								}	
							});
						}
					}
				}, R.string.BUTTON_NO, null);
			c.setCancelable(false);
			c.show();
		} else {
			AlertDialog alert = createDialog(
					getString(R.string.HYBRID_NO_UPDATED_MAPS_AVAILABLE),
					null).setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.BUTTON_OK, null).create();
			alert.show();
		}
	}
	
	protected final void showNewVersionDialog() {
		AlertDialog d = showChoiceDialog(
			null,
			getString(
					R.string.HYBRID_NEW_MAP_VERSION_AVAILABLE_EXISTING_MAPS_MUST_BE_UPDATED_BEFORE_DOWNLOADING_NEW_MAPS),
			R.string.BUTTON_CANCEL, null, R.string.BUTTON_OK,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// This goes back through updateAllMaps, which asks for confirmation again.
					updateAllMaps();
				}
			});
		d.show();
	}

	private void setupAdapter() {
		if (footerView == null)
			footerView = getLayoutInflater().inflate(R.layout.composite_list_footer_text, listView, false);
		if (isInManagedMode) {
			// The new adapter starts empty and is filled by the next onMapsChanged.
			adapter = new CompositeAdapter<RowItem>(this,
					R.layout.composite_list_item_two_row_with_delete);
			listView.setAdapter(adapter);
		} else {
			adapter = new CompositeAdapter<RowItem>(this,
					R.layout.composite_list_item_find_public_transport_activity);
			listView.setAdapter(adapter);
		}
	}

	final void toggleManagedMode() {
		isInManagedMode = !isInManagedMode;
		setupAdapter();
		// Reloading makes the helper report the maps again, so onMapsChanged refills the list with
		// the rows for the new mode.
		hybridHelper.startLoading();
	}
}
