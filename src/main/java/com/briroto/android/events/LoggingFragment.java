/*
 * Wraps the support-library Fragment so that each overridden callback and setter records a "flow"
 * log entry via FlowLogger, then passes the same arguments on to Fragment and returns its result.
 * Entries carry the runtime class's simple name, so subclasses are logged under their own names.
 * They also carry the method name read from the stack, which gives a trace of the order of calls.
 * Beyond that log call, the class stores nothing and changes no outcome.
 */
package com.briroto.android.events;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class LoggingFragment extends Fragment
{
    /**
     * Runs during construction, so its entry appears before onAttach or onCreate. getClass()
     * already yields the subclass here, even though the subclass constructor body has not run yet.
     */
    public LoggingFragment()
    {
        FlowLogger.logMethod(getClass(), null);
    }

    /**
     * The bundle is logged before Fragment.onActivityCreated runs, so the entry comes first even
     * when the base call fails.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        FlowLogger.logMethod(getClass(), new Object[] { savedInstanceState });
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        FlowLogger.logMethod(getClass(), new Object[] { requestCode, resultCode, intent });
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * onAttach receives an Activity, which is logged through its toString before the base class
     * handles it.
     */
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

    /**
     * The boolean that Fragment returns is passed back as is, so logging does not affect whether
     * the item counts as handled.
     */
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
     * For transit 0, enter true and nextAnim 0, the entry ends with "onCreateAnimation(0, true,
     * 0)".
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
     * The base View is returned directly. If a subclass overrides this and calls super, the logged
     * method name is still onCreateView, taken from this frame.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FlowLogger.logMethod(getClass(), new Object[] { inflater, container, savedInstanceState });
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * No-argument callbacks log with a null array, which FlowLogger renders as empty parentheses.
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

    /**
     * The hidden flag is boxed, so an entry such as "onHiddenChanged(true)" records the call and
     * its value.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        FlowLogger.logMethod(getClass(), new Object[] { hidden });
        super.onHiddenChanged(hidden);
    }

    /**
     * onInflate logs the activity, the attribute set and the bundle in that order, each by
     * toString or as "null".
     */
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

    /**
     * Whatever Fragment answers for the menu item is returned unchanged.
     */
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
     * Because FlowLogger turns outState into text immediately, the entry does not show values the
     * base class adds afterwards.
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

    /**
     * setArguments is logged before the bundle reaches Fragment, so the log shows the call even if
     * the base class throws.
     */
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

    @Override
    public void setRetainInstance(boolean retain)
    {
        FlowLogger.logMethod(getClass(), new Object[] { retain });
        super.setRetainInstance(retain);
    }

    /**
     * The target is logged by its own toString, not by class name, alongside the boxed request
     * code.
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
     * As with startActivity, the Intent is logged first and then forwarded with the request code
     * untouched.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        FlowLogger.logMethod(getClass(), new Object[] { intent, requestCode });
        super.startActivityForResult(intent, requestCode);
    }
}
