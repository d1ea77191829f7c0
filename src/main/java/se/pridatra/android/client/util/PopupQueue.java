/*
 * Shows popup dialogs one at a time, in arrival order, through one shared instance. enqueue
 * ignores a popup whose type is already queued, otherwise appends it and calls showNext. showNext
 * shows the head only when nothing is showing and the activity is not finishing. The head stays in
 * the list while shown until the popup calls dismissCurrent or dismissAll, after which showNext
 * must run again to show the next one. restore reattaches the callback to a dialog the fragment
 * manager recreated under the same tag.
 */
package se.pridatra.android.client.util;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

import se.pridatra.android.client.fragment.PopupDialog;

public final class PopupQueue implements PopupCallback {
	
	private static PopupQueue me = null;
	private ArrayList<PopupDialog> popups;
	private PopupDialog currentPopup;
	private DismissListener cancelableListener;
	
	
	private PopupQueue() {
		popups = new ArrayList<PopupDialog>();
		currentPopup = null;
		cancelableListener = null;
	}
	
	public static PopupQueue getInstance() {
		if(me == null)
			me = new PopupQueue();
		return me;
	}
	
	public synchronized void enqueue(FragmentActivity fragmentActivity, PopupDialog popupTyp) {
		if(popupTyp != null) {

			for( int i = 0; i < popups.size(); i++ ) {
				if( popups.get(i).getPopupType() == popupTyp.getPopupType()) {
					/* Popup of the same type is already in the queue */
					return;
				}
			}
			popups.add(popupTyp);
			showNext(fragmentActivity);
		}

	}

	/**
	 * Removes the head, which is the popup being shown, so the queue must not be empty when this
	 * is called. It does not show the next popup.
	 */
	@Override
	public synchronized void dismissCurrent() {

		/* Dismiss the current popup */
		popups.remove(0);
		currentPopup = null;
	}
	
	@Override
	public synchronized void dismissAll() {
		// The head is removed before the rest of the queue is cleared, and the listener is
		// notified last.
		dismissCurrent();
		popups.clear();

		if (cancelableListener!= null) {
			cancelableListener.onDismissed();	
		}
		
	}
	
	public synchronized void showNext(FragmentActivity fragmentActivity) {
		if(!fragmentActivity.isFinishing() && popups.size() > 0 && currentPopup == null) {
			PopupDialog popup = popups.get(0);
			currentPopup = popup;
			popup.setCallback(this);
			popup.show(fragmentActivity.getSupportFragmentManager(), "popupDialog");

		}
	}

	public void restore(FragmentActivity fragmentActivity) {
		// Looks up the same "popupDialog" tag that showNext uses.
		currentPopup = (PopupDialog) fragmentActivity.getSupportFragmentManager().findFragmentByTag( "popupDialog");
		if (currentPopup != null)
			currentPopup.setCallback(this);
	}
	
	/**
	 * Sets the listener that is notified from dismissAll().
	 * */
	public void setListener(DismissListener dismissListener) {
		this.cancelableListener = dismissListener;
		
	}
}
