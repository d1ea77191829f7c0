/*
 * Wraps the support-library DialogFragment so that each overridden lifecycle callback, dialog
 * operation and setter first writes a "flow" log entry through FlowLogger. It then hands the same
 * arguments to the superclass and returns that result unchanged. Because the class name comes from
 * getClass(), a subclass appears under its own simple name, while the method name comes from the
 * override that made the call. Apart from that log call, with its stack walk and argument toString
 * calls, no override adds behavior, and the class keeps no state of its own.
 */
package com.briroto.android.events;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class LoggingDialogFragment extends DialogFragment
{
    /**
     * Logs as soon as an instance is built, before any lifecycle callback. The null stands for the
     * whole argument array, so the entry ends in "()", and the method part is whatever name the
     * stack trace gives the constructor frame.
     */
    public LoggingDialogFragment()
    {
        FlowLogger.logMethod(getClass(), null);
    }

    /**
     * The dialog is logged through its toString before the base class handles the cancellation.
     * Logging first means the entry is written even if the superclass call throws.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        FlowLogger.logMethod(getClass(), new Object[] { dialog });
        super.onCancel(dialog);
    }

    /**
     * Returns exactly the Dialog the base class builds; a null savedInstanceState is written as
     * "null" in the entry.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        FlowLogger.logMethod(getClass(), new Object[] { savedInstanceState });
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        FlowLogger.logMethod(getClass(), new Object[] { dialog });
        super.onDismiss(dialog);
    }

    /**
     * dismiss and dismissAllowingStateLoss take no arguments, so each logs with a null array, and
     * their entries differ only by method name.
     */
    @Override
    public void dismiss()
    {
        FlowLogger.logMethod(getClass(), null);
        super.dismiss();
    }

    @Override
    public void dismissAllowingStateLoss()
    {
        FlowLogger.logMethod(getClass(), null);
        super.dismissAllowingStateLoss();
    }

    /**
     * The boolean is autoboxed into the Object array, so the entry reads, for example,
     * "MyDialog.setCancelable(false)".
     */
    @Override
    public void setCancelable(boolean cancelable)
    {
        FlowLogger.logMethod(getClass(), new Object[] { cancelable });
        super.setCancelable(cancelable);
    }

    @Override
    public void setShowsDialog(boolean showsDialog)
    {
        FlowLogger.logMethod(getClass(), new Object[] { showsDialog });
        super.setShowsDialog(showsDialog);
    }

    /**
     * Both ints are boxed and joined with ", ", so setStyle(1, 0) is logged as "setStyle(1, 0)"
     * after the class name; the values are not interpreted.
     */
    @Override
    public void setStyle(int style, int theme)
    {
        FlowLogger.logMethod(getClass(), new Object[] { style, theme });
        super.setStyle(style, theme);
    }

    /**
     * Both show overloads log under the name show, so in the log they can be told apart only by
     * the text of their first argument.
     */
    @Override
    public void show(FragmentManager manager, String tag)
    {
        FlowLogger.logMethod(getClass(), new Object[] { manager, tag });
        super.show(manager, tag);
    }

    /**
     * The int that the base show returns is passed back unchanged, and logging happens before the
     * transaction is handed over.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag)
    {
        FlowLogger.logMethod(getClass(), new Object[] { transaction, tag });
        return super.show(transaction, tag);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        FlowLogger.logMethod(getClass(), new Object[] { savedInstanceState });
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * With requestCode 7, resultCode -1 and no intent, the entry reads "onActivityResult(7, -1,
     * null)" after the class name.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        FlowLogger.logMethod(getClass(), new Object[] { requestCode, resultCode, intent });
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity)
    {
        FlowLogger.logMethod(getClass(), new Object[] { activity });
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        FlowLogger.logMethod(getClass(), new Object[] { newConfig });
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        FlowLogger.logMethod(getClass(), new Object[] { item });
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        FlowLogger.logMethod(getClass(), new Object[] { savedInstanceState });
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns whatever Animation the base class supplies; the three parameters are logged in
     * declaration order.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        FlowLogger.logMethod(getClass(), new Object[] { transit, enter, nextAnim });
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        FlowLogger.logMethod(getClass(), new Object[] { menu, v, menuInfo });
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        FlowLogger.logMethod(getClass(), new Object[] { menu, inflater });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The View from the base class is returned untouched. A null container is logged as "null"
     * rather than skipped, which keeps argument positions intact.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FlowLogger.logMethod(getClass(), new Object[] { inflater, container, savedInstanceState });
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Teardown callbacks like this one pass no arguments, so their entries show only class and
     * method names, which lets the log trace the order in which they are called.
     */
    @Override
    public void onDestroy()
    {
        FlowLogger.logMethod(getClass(), null);
        super.onDestroy();
    }

    @Override
    public void onDestroyOptionsMenu()
    {
        FlowLogger.logMethod(getClass(), null);
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onDestroyView()
    {
        FlowLogger.logMethod(getClass(), null);
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        FlowLogger.logMethod(getClass(), null);
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        FlowLogger.logMethod(getClass(), new Object[] { hidden });
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState)
    {
        FlowLogger.logMethod(getClass(), new Object[] { activity, attrs, savedInstanceState });
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public void onLowMemory()
    {
        FlowLogger.logMethod(getClass(), null);
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        FlowLogger.logMethod(getClass(), new Object[] { item });
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
        FlowLogger.logMethod(getClass(), new Object[] { menu });
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onPause()
    {
        FlowLogger.logMethod(getClass(), null);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        FlowLogger.logMethod(getClass(), new Object[] { menu });
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        FlowLogger.logMethod(getClass(), null);
        super.onResume();
    }

    /**
     * outState is turned into text before the base class writes into it, so the entry shows the
     * bundle as it was on entry, not what super adds.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        FlowLogger.logMethod(getClass(), new Object[] { outState });
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        FlowLogger.logMethod(getClass(), null);
        super.onStart();
    }

    @Override
    public void onStop()
    {
        FlowLogger.logMethod(getClass(), null);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        FlowLogger.logMethod(getClass(), new Object[] { view, savedInstanceState });
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        FlowLogger.logMethod(getClass(), new Object[] { savedInstanceState });
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void setArguments(Bundle args)
    {
        FlowLogger.logMethod(getClass(), new Object[] { args });
        super.setArguments(args);
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu)
    {
        FlowLogger.logMethod(getClass(), new Object[] { hasMenu });
        super.setHasOptionsMenu(hasMenu);
    }

    @Override
    public void setInitialSavedState(Fragment.SavedState state)
    {
        FlowLogger.logMethod(getClass(), new Object[] { state });
        super.setInitialSavedState(state);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible)
    {
        FlowLogger.logMethod(getClass(), new Object[] { menuVisible });
        super.setMenuVisibility(menuVisible);
    }

    /**
     * Setters are logged too, so calls from app code appear in the same log as framework
     * callbacks.
     */
    @Override
    public void setRetainInstance(boolean retain)
    {
        FlowLogger.logMethod(getClass(), new Object[] { retain });
        super.setRetainInstance(retain);
    }

    /**
     * The target fragment is logged by its toString and the request code as a boxed int, and then
     * both are passed on as given.
     */
    @Override
    public void setTargetFragment(Fragment fragment, int requestCode)
    {
        FlowLogger.logMethod(getClass(), new Object[] { fragment, requestCode });
        super.setTargetFragment(fragment, requestCode);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        FlowLogger.logMethod(getClass(), new Object[] { isVisibleToUser });
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void startActivity(Intent intent)
    {
        FlowLogger.logMethod(getClass(), new Object[] { intent });
        super.startActivity(intent);
    }

    /**
     * The Intent is logged via toString and then forwarded with the request code unchanged.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        FlowLogger.logMethod(getClass(), new Object[] { intent, requestCode });
        super.startActivityForResult(intent, requestCode);
    }
}
