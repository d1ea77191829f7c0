/*
 * Logs the call flow of an activity by overriding framework callbacks and outgoing calls. Each
 * override hands its runtime class and boxed arguments to FlowLogger.logMethod, then calls the
 * FragmentActivity method with the same arguments and returns its result unchanged. No fields or
 * state are kept, so the class adds only a log entry in front of each call. Because the log call
 * comes first, an entry is written even when the superclass call then throws. Callbacks that the
 * superclass triggers from inside a call are logged after the outer call's entry. Subclasses are
 * reported under their own class, since getClass() yields the runtime type.
 */
package com.briroto.android.events;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * FragmentActivity that logs each lifecycle callback and each overridden call with its arguments
 * before passing it on to the superclass.
 */

public class TrackedActivity extends FragmentActivity
{
	/**
	 * The constructor is logged too, so its entry comes before onCreate's. getClass() already
	 * returns the concrete subclass here, because an object's runtime type is fixed before any
	 * constructor body runs.
	 */
	public TrackedActivity()
	{
		super();
		// Methods without parameters pass null rather than an empty array, so FlowLogger receives
		// null whenever there are no arguments to show.
		FlowLogger.logMethod(getClass(), null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Primitive arguments such as requestCode and resultCode are autoboxed into the Object
		// array. data may be null when the finished activity set no result intent.
		FlowLogger.logMethod(getClass(), new Object[] {requestCode, resultCode, data});
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
	{
		FlowLogger.logMethod(getClass(), new Object[] {theme, resid, first});
		super.onApplyThemeResource(theme, resid, first);
	}

	@Override
	public void onAttachFragment(Fragment fragment)
	{
		FlowLogger.logMethod(getClass(), new Object[] {fragment});
		super.onAttachFragment(fragment);
	}

	@Override
	public void onBackPressed()
	{
		FlowLogger.logMethod(getClass(), null);
		super.onBackPressed();
	}

	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title)
	{
		FlowLogger.logMethod(getClass(), new Object[] {childActivity, title});
		super.onChildTitleChanged(childActivity, title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		FlowLogger.logMethod(getClass(), new Object[] {newConfig});
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onContentChanged()
	{
		FlowLogger.logMethod(getClass(), null);
		super.onContentChanged();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		FlowLogger.logMethod(getClass(), new Object[] {item});
		// The boolean from the superclass is returned as is, so whether the item counts as handled
		// is decided there and not here.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onContextMenuClosed(Menu menu)
	{
		FlowLogger.logMethod(getClass(), new Object[] {menu});
		super.onContextMenuClosed(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// savedInstanceState is null on a first launch and holds the saved state when the activity
		// is recreated, so the logged value tells the two cases apart.
		FlowLogger.logMethod(getClass(), new Object[] {savedInstanceState});
		// Logging before super means any onAttachFragment entries raised while the superclass
		// restores its state appear after this one.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		FlowLogger.logMethod(getClass(), new Object[] {menu, v, menuInfo});
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public CharSequence onCreateDescription()
	{
		FlowLogger.logMethod(getClass(), null);
		return super.onCreateDescription();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		FlowLogger.logMethod(getClass(), new Object[] {id});
		// The dialog is whatever the superclass builds for this id; nothing is created or cached
		// in this class.
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		FlowLogger.logMethod(getClass(), new Object[] {menu});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu)
	{
		FlowLogger.logMethod(getClass(), new Object[] {featureId, menu});
		return super.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public View onCreatePanelView(int featureId)
	{
		FlowLogger.logMethod(getClass(), new Object[] {featureId});
		return super.onCreatePanelView(featureId);
	}

	@Override
	public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas)
	{
		FlowLogger.logMethod(getClass(), new Object[] {outBitmap, canvas});
		return super.onCreateThumbnail(outBitmap, canvas);
	}

	@Override
	protected void onDestroy()
	{
		FlowLogger.logMethod(getClass(), null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		FlowLogger.logMethod(getClass(), new Object[] {keyCode, event});
		// keyCode is logged as a boxed int next to the full KeyEvent. Returning the superclass
		// result keeps its key handling, so true still marks the event as consumed.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		FlowLogger.logMethod(getClass(), new Object[] {keyCode, repeatCount, event});
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		FlowLogger.logMethod(getClass(), new Object[] {keyCode, event});
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onLowMemory()
	{
		FlowLogger.logMethod(getClass(), null);
		super.onLowMemory();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		FlowLogger.logMethod(getClass(), new Object[] {featureId, item});
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		FlowLogger.logMethod(getClass(), new Object[] {featureId, menu});
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		FlowLogger.logMethod(getClass(), new Object[] {intent});
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		FlowLogger.logMethod(getClass(), new Object[] {item});
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		FlowLogger.logMethod(getClass(), new Object[] {menu});
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu)
	{
		FlowLogger.logMethod(getClass(), new Object[] {featureId, menu});
		super.onPanelClosed(featureId, menu);
	}

	@Override
	protected void onPause()
	{
		FlowLogger.logMethod(getClass(), null);
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		FlowLogger.logMethod(getClass(), new Object[] {savedInstanceState});
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume()
	{
		FlowLogger.logMethod(getClass(), null);
		// In the log this entry precedes the superclass's fragment resume, while onResumeFragments
		// is logged only after super returns. onResumeFragments therefore follows onPostResume in
		// the log on each resume.
		super.onPostResume();
		// The support library (r7) resumes the fragments in onPostResume and has no
		// onResumeFragments callback of its own, so it is logged from here.
		onResumeFragments();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		FlowLogger.logMethod(getClass(), new Object[] {id, dialog});
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		FlowLogger.logMethod(getClass(), new Object[] {menu});
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu)
	{
		FlowLogger.logMethod(getClass(), new Object[] {featureId, view, menu});
		return super.onPreparePanel(featureId, view, menu);
	}

	@Override
	protected void onRestart()
	{
		FlowLogger.logMethod(getClass(), null);
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		FlowLogger.logMethod(getClass(), new Object[] {savedInstanceState});
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		FlowLogger.logMethod(getClass(), null);
		super.onResume();
	}

	/**
	 * This method overrides nothing here and only logs. Its only caller in this class is
	 * onPostResume, so a subclass that overrides it must call super to keep the entry.
	 */
	protected void onResumeFragments()
	{
		FlowLogger.logMethod(getClass(), null);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		FlowLogger.logMethod(getClass(), null);
		// Whatever object the superclass retains across a configuration change is passed back
		// untouched.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// outState is handed over before the superclass writes view and fragment state into it.
		FlowLogger.logMethod(getClass(), new Object[] {outState});
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onSearchRequested()
	{
		FlowLogger.logMethod(getClass(), null);
		return super.onSearchRequested();
	}

	@Override
	protected void onStart()
	{
		FlowLogger.logMethod(getClass(), null);
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		FlowLogger.logMethod(getClass(), null);
		super.onStop();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		FlowLogger.logMethod(getClass(), new Object[] {title, color});
		super.onTitleChanged(title, color);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		FlowLogger.logMethod(getClass(), new Object[] {event});
		// The framework calls this only for touch events that no view consumed. Every such event,
		// moves included, produces an entry, so entries can be frequent.
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		FlowLogger.logMethod(getClass(), new Object[] {event});
		return super.onTrackballEvent(event);
	}

	@Override
	public void onUserInteraction()
	{
		FlowLogger.logMethod(getClass(), null);
		// The framework calls this for each key, touch and trackball event it dispatches to the
		// activity. Its entries therefore interleave with those of the event handlers above.
		super.onUserInteraction();
	}

	@Override
	protected void onUserLeaveHint()
	{
		FlowLogger.logMethod(getClass(), null);
		super.onUserLeaveHint();
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params)
	{
		FlowLogger.logMethod(getClass(), new Object[] {params});
		super.onWindowAttributesChanged(params);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		FlowLogger.logMethod(getClass(), new Object[] {hasFocus});
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags)
	{
		// The service intent, connection and flags are logged before binding starts. The boolean
		// the superclass returns, which reports whether binding began, is returned unchanged.
		FlowLogger.logMethod(getClass(), new Object[] {service, conn, flags});
		return super.bindService(service, conn, flags);
	}

	@Override
	public void finish()
	{
		// Only the request to finish is logged here. The onPause, onStop and onDestroy callbacks
		// that follow are logged as their own entries when the framework runs them.
		FlowLogger.logMethod(getClass(), null);
		super.finish();
	}

	@Override
	public void finishActivity(int requestCode)
	{
		FlowLogger.logMethod(getClass(), new Object[] {requestCode});
		super.finishActivity(requestCode);
	}

	@Override
	public void finishActivityFromChild(Activity child, int requestCode)
	{
		FlowLogger.logMethod(getClass(), new Object[] {child, requestCode});
		super.finishActivityFromChild(child, requestCode);
	}

	@Override
	public void finishFromChild(Activity child)
	{
		FlowLogger.logMethod(getClass(), new Object[] {child});
		super.finishFromChild(child);
	}

	@Override
	public boolean moveTaskToBack(boolean nonRoot)
	{
		FlowLogger.logMethod(getClass(), new Object[] {nonRoot});
		return super.moveTaskToBack(nonRoot);
	}

	@Override
	public void openContextMenu(View view)
	{
		FlowLogger.logMethod(getClass(), new Object[] {view});
		super.openContextMenu(view);
	}

	@Override
	public void openOptionsMenu()
	{
		FlowLogger.logMethod(getClass(), null);
		super.openOptionsMenu();
	}

	@Override
	public void sendBroadcast(Intent intent)
	{
		// Each sendBroadcast overload logs its own argument list, so the one-argument form records
		// only the intent. The permission appears only in the two-argument form.
		FlowLogger.logMethod(getClass(), new Object[] {intent});
		super.sendBroadcast(intent);
	}

	@Override
	public void sendBroadcast(Intent intent, String receiverPermission)
	{
		FlowLogger.logMethod(getClass(), new Object[] {intent, receiverPermission});
		super.sendBroadcast(intent, receiverPermission);
	}

	@Override
	public void sendOrderedBroadcast(Intent intent, String receiverPermission)
	{
		FlowLogger.logMethod(getClass(), new Object[] {intent, receiverPermission});
		super.sendOrderedBroadcast(intent, receiverPermission);
	}

	@Override
	public void sendOrderedBroadcast(Intent intent, String receiverPermission, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras)
	{
		// All seven arguments are logged in the order they were passed, including any null
		// receiver, handler, data or extras.
		FlowLogger.logMethod(getClass(), new Object[] {intent, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras});
		super.sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras);
	}

	@Override
	public void sendStickyBroadcast(Intent intent)
	{
		FlowLogger.logMethod(getClass(), new Object[] {intent});
		super.sendStickyBroadcast(intent);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// Each setContentView overload logs separately. An onContentChanged that the framework
		// raises once the content is set is logged as its own entry after this one.
		FlowLogger.logMethod(getClass(), new Object[] {layoutResID});
		super.setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view)
	{
		FlowLogger.logMethod(getClass(), new Object[] {view});
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		FlowLogger.logMethod(getClass(), new Object[] {view, params});
		super.setContentView(view, params);
	}

	@Override
	public void setIntent(Intent newIntent)
	{
		FlowLogger.logMethod(getClass(), new Object[] {newIntent});
		super.setIntent(newIntent);
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation)
	{
		// The orientation constant is logged as the raw int the caller passed.
		FlowLogger.logMethod(getClass(), new Object[] {requestedOrientation});
		super.setRequestedOrientation(requestedOrientation);
	}

	@Override
	public void setTheme(int resid)
	{
		FlowLogger.logMethod(getClass(), new Object[] {resid});
		super.setTheme(resid);
	}

	@Override
	public void setVisible(boolean visible)
	{
		FlowLogger.logMethod(getClass(), new Object[] {visible});
		super.setVisible(visible);
	}

	@Override
	public void startActivity(Intent intent)
	{
		FlowLogger.logMethod(getClass(), new Object[] {intent});
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		// requestCode is logged as given, before the superclass does anything with it, so the
		// logged value is the caller's own code.
		FlowLogger.logMethod(getClass(), new Object[] {intent, requestCode});
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode)
	{
		FlowLogger.logMethod(getClass(), new Object[] {child, intent, requestCode});
		super.startActivityFromChild(child, intent, requestCode);
	}

	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode)
	{
		// The fragment, intent and requestCode are logged as the caller passed them, before the
		// superclass handles the request.
		FlowLogger.logMethod(getClass(), new Object[] {fragment, intent, requestCode});
		super.startActivityFromFragment(fragment, intent, requestCode);
	}

	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode)
	{
		FlowLogger.logMethod(getClass(), new Object[] {intent, requestCode});
		return super.startActivityIfNeeded(intent, requestCode);
	}

	@Override
	public boolean startNextMatchingActivity(Intent intent)
	{
		FlowLogger.logMethod(getClass(), new Object[] {intent});
		return super.startNextMatchingActivity(intent);
	}

	@Override
	public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch)
	{
		FlowLogger.logMethod(getClass(), new Object[] {initialQuery, selectInitialQuery, appSearchData, globalSearch});
		super.startSearch(initialQuery, selectInitialQuery, appSearchData, globalSearch);
	}

	@Override
	public ComponentName startService(Intent service)
	{
		// The ComponentName from the superclass is returned as is; it is null when no matching
		// service exists.
		FlowLogger.logMethod(getClass(), new Object[] {service});
		return super.startService(service);
	}

	@Override
	public boolean stopService(Intent service)
	{
		// The boolean from the superclass, which reports whether a running service was stopped,
		// passes through unchanged.
		FlowLogger.logMethod(getClass(), new Object[] {service});
		return super.stopService(service);
	}

	@Override
	public void unbindService(ServiceConnection conn)
	{
		// Only the connection is logged; unbinding itself is left entirely to the superclass.
		FlowLogger.logMethod(getClass(), new Object[] {conn});
		super.unbindService(conn);
	}
}
