/*
 * Turns speed-camera, traffic and connection events into NotificationItem entries and decides
 * which one is shown. Each event builds an item with a type code and hands it to
 * insertNotification. That method merges the item into the notifications list on the UI thread,
 * re-sorts the list, and then either starts the updater thread or runs processQueue at once.
 * processQueue drops invalid items from the head and brings the first valid one to state 0; the
 * updater repeats this every second until the list empties. A listener must be set before anything
 * reaches the screen, and until then items are only stored.
 */
package se.pridatra.android.client.util;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.widget.NotificationItem;
import se.pridatra.gps.Core;
import se.pridatra.gps.Navigation;
import se.pridatra.gps.SoundEncoder;
import se.pridatra.palette.api.AppServices;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.NotificationHandler;
import se.pridatra.tiles.TrafficHeader;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.util.SpeedWarner;
import se.pridatra.util.SpeedWarning;
import se.pridatra.util.Utils;

public final class NotificationQueue extends NotificationHandler {
	/**
	 * The counter is static, so the ids nextId hands out (0, 1, 2 and so on) are unique across all
	 * queues.
	 */
	static final AtomicLong idCounter = new AtomicLong(); 
	/**
	 * The list is re-sorted after each insert on the UI thread. processQueue starts from index 0,
	 * and only indices 0 and 1 can be matched to clicked views.
	 */
	ArrayList<NotificationItem> notifications = new ArrayList<NotificationItem>();
	NotificationCallbacks listener = null;
	private NotificationUpdater updater = null;
	private Thread updateThread = null;
	/**
	 * Holds a camera position the user dismissed. Events for that same position are suppressed
	 * until an event for a different position arrives.
	 */
	private GeoPoint dismissedWarningPosition = null;
	private GeoPoint dismissedDistancePosition = null;
	/**
	 * processQueue shows an item only if its priority is at least this value. The default is 0,
	 * and raisePriority lifts it to 16.
	 */
	private int priorityThreshold = 0;
	
	
	public NotificationQueue() {
		updater = new NotificationUpdater(this);
	}
	
	public final boolean startUpdates() {
		boolean started = false;
		// Returns false when a thread already exists or the list is empty. A false result makes
		// insertNotification run processQueue itself.
		if (updateThread == null && notifications.size() > 0) {
			updater.running = true;
			updateThread = new Thread(updater);
			updateThread.setPriority(Thread.MIN_PRIORITY);
			updateThread.start();
			started = true;
		}
		return started;
	}

	public final void stopUpdates() {
		if (updateThread != null) {
			// running is cleared before the interrupt, so the updater wakes from its sleep, sees
			// false and returns. Nulling the field lets startUpdates create a new thread.
			updater.running = false;
			updateThread.interrupt();
			updateThread = null;
		}
	}

	public final void setListener(NotificationCallbacks listener) {
		this.listener = listener;
	}

	public static long nextId() {
		return idCounter.getAndIncrement();
	}
	
	public final void setDismissedDistancePosition(GeoPoint gp) {
		AppServices.logger.log("AndroidNotificationManager.setDismissedCameraDistancePosition " + gp);
		dismissedDistancePosition = gp;
	}

	public final void setDismissedWarningPosition(GeoPoint gp) {
		AppServices.logger.log("AndroidNotificationManager.setDismissedCameraWarningPosition " + gp);
		dismissedWarningPosition = gp;
	}
	
	public final void clearDismissedWarningPosition() {
		dismissedWarningPosition = null;
	}
	
	@Override
	public final void onEventAdded(SpeedWarning warning) {
		AppServices.logger.log("AndroidNotificationManager.insertCameraWarning " + warning);

		// Worked case: once camera A is dismissed, repeat warnings for A are dropped. A warning
		// for camera B clears the dismissal, so a later warning for A shows again.
		if (dismissedWarningPosition == null || !warning.cameraPosition.equals(dismissedWarningPosition)) {
			dismissedWarningPosition = null;
			NotificationItem item = new NotificationItem(0, Utils.getString(128), warning.getDistanceText());
			item.setData(warning);
			insertNotification(item);
		}
	}
	
	@Override
	public final void onEventRemoved(SpeedWarning warning) {
		NotificationItem item = new NotificationItem(1, Utils.getString(1080), null);
		item.setData(warning);
		insertNotification(item);
		SpeedWarner.silence();
	}
	
	@Override
	public final void onEventChanged(SpeedWarning warning) {
		AppServices.logger.log("AndroidNotificationManager.insertCameraDistance dismissedCameraPosition:" + dismissedDistancePosition + " " + warning);

		// Applies the same suppression as onEventAdded, but keyed on the distance dismissal, which
		// onConnected also clears.
		if (dismissedDistancePosition == null || !warning.cameraPosition.equals(dismissedDistancePosition)) {
			dismissedDistancePosition = null;
			NotificationItem item = new NotificationItem(2, Utils.getString(128), warning.getDistanceText());
			item.setData(warning);
			insertNotification(item);
		}
	}
	
	@Override
	public final void onConnected() {
		dismissedDistancePosition = null;
	}
	
	@Override
	public final void onStatus(TrafficHeader header) {
		NotificationItem item = new NotificationItem(3, header.title, Utils.formatMessage(1083, Utils.formatDuration(Math.abs(header.sizeLimit), false, 1)));
		item.setData(header);
		insertNotification(item);
	}
	
	@Override
	public final void onObjectAdded(TrafficMessage msg) {
		String title = msg.toString();
		String details = msg.getDistanceText();
		// Only messages with importance above 1 raise an item. Removals are reported at any
		// importance.
		if (msg.importance > 1) {
			NotificationItem item = new NotificationItem(4, title, details);
			item.setData(msg);
			insertNotification(item);
		}
	}
	
	@Override
	public final void onObjectRemoved(TrafficMessage msg) {
		String title = msg.toString();
		String details = msg.getDistanceText();
		
		NotificationItem item = new NotificationItem(6, title, details);
		
		// Importance 3 uses type 5 and all others use type 6. toggleExpanded refuses both of these
		// types.
		if (msg.importance == 3) {
			item = new NotificationItem(5, title, details);
		}
		item.setData(msg);
		insertNotification(item);
	}
	
	@Override
	public final void onDisconnected() {
		Navigation nav = Core.getInstance().navigator;
		int msgCount = nav.getMessageCount();
		int threatCount = nav.getMessageCount(2);
		if (nav.getDestination() != null && (msgCount > 0 || threatCount != 0)) {
			NotificationItem item = new NotificationItem(7, Utils.formatMessage(854, Utils.formatElapsed(msgCount)), Utils.getString(869));
			item.setData(nav); 
			
			insertNotification(item); 
		} else {
			Utils.getString(870);
		}
	}
	
	/**
	 * Without a listener, the item replaces any equal entry and moves to the end, waiting for a
	 * later processQueue. With a listener, the merge runs on the UI thread after this method has
	 * returned and released its lock.
	 */
	private synchronized void insertNotification(final NotificationItem notification) {
		if (listener == null) {
			AppServices.logger.logWarning("Insert notification failed. No listener.");
			notifications.remove(notification);
			notifications.add(notification);
		} else {
			((Activity) listener.getContext()).runOnUiThread(new Runnable() {
				public void run() {
					NotificationItem top = null;
					if (notifications.size() > 0) {
						top = (NotificationItem) notifications.get(0);
					}
					// There are three cases. If the head is in state 0 or 1 and equals the new
					// item, it takes the new details and gets state 5. If a collapsed head gets a
					// positive compareWith, its timer resets and it moves to state 2, and the new
					// item is merged or added. Otherwise the new item is merged into an equal
					// entry or appended.
					if (top != null && (top.getState() == 0 || top.getState() == 1) && top.equals(notification)) {
						//Notification about the same thing. Add and update details
						top.copyFrom(notification);
						top.applyState(listener.getContext(), 5);
					} else if (top != null && !top.isExpanded() && top.compareWith(notification) > 0) {
						//Notification is of higher importance and replaces front
						top.resetTimer();
						top.applyState(listener.getContext(), 2);
						int index = notifications.indexOf(notification);
						if (index != -1) {
							((NotificationItem) notifications.get(index)).copyFrom(notification);
						} else {
							notifications.add(notification);
						}
					} else {
						int index = notifications.indexOf(notification);
						if (index != -1) {
							((NotificationItem) notifications.get(index)).copyFrom(notification);
						} else {
							notifications.add(notification);
						}
					}
					Collections.sort(notifications);
					
					//Start notification thread
					if (!startUpdates()) {
						//Start now
						processQueue();
					}
				}
			});
		}
	}
	
	/**
	 * Each call acts on at most one item. A head in state 0 that is valid, or in state 1 whether
	 * valid or not, gets state 5 and ends the walk. Invalid items met on the way are dismissed and
	 * removed. The first valid item in any other state is started (timer, count callback, beep
	 * unless typeCode is -1, then state 0) if it meets priorityThreshold. An item below the
	 * threshold blocks the items behind it. Example: [A invalid, B valid in state 2] removes A and
	 * shows B.
	 */
	final synchronized void processQueue() {
		Iterator<NotificationItem> iterator = notifications.iterator();
		while (iterator.hasNext()) {
			NotificationItem next = (NotificationItem) iterator.next();
			
			if ((next.getState() == 0 && next.isValid())
					|| (next.getState() == 1)) {
				if (listener != null) {
					next.applyState(listener.getContext(), 5);
				}
				break;
			}
			
			if (!next.isValid()) {
				dismissNotification(next);
				iterator.remove();
			} else {
				if (listener != null && next.getPriority() >= priorityThreshold) {
					next.startTimer();

					listener.onNotificationCount(next.getType());

					//Play sound
					if (next.getTypeCode() != -1) {
						SoundEncoder soundEncoder = Core.getInstance().sessionInfo;
						SoundEncoder.sendBeep(next.getTypeCode(), (byte) 0);
					}
					
					next.applyState(listener.getContext(), 0);
				}
				break;
			}
		}
		
		// An empty list with a listener calls onNotificationHidden and ends the updater. The next
		// insert starts a new one.
		if (notifications.size() == 0 && listener != null) {
			//No more notifications available
			listener.onNotificationHidden();
			stopUpdates();
		}
	}
	
	/**
	 * Hides the front panel for state 0 or the expanded panel for state 1, then applies state 3.
	 * The item stays in the list until processQueue finds it invalid. A failed view lookup is only
	 * logged, but applyState still needs a listener.
	 */
	private synchronized void dismissNotification(NotificationItem item) {
		try {
			if (item.getState() == 0) { 
				((Activity) listener.getContext()).findViewById(R.id.frontNotificationPanel).setVisibility(View.GONE);
			} else if (item.getState() == 1) {
				((Activity) listener.getContext()).findViewById(R.id.expandedNotificationPanel).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.w("AndroidNotificationManager", "Failed to dismiss notification", e);
		}
		
		item.applyState(listener.getContext(), 3);
	}
	
	/**
	 * Only the first two entries can own the button. processQueue then promotes the next item.
	 */
	public final synchronized void dismissByButton(View button) {
		NotificationItem item = findByDismissButton(button);
		if (item == null) {
			Log.e("AndroidNotificationManager", "Didn't find notification for dismissbutton: " + button);
		} else {
			dismissNotification(item);
		}

		processQueue();
	}
	
	public final synchronized void toggleExpanded(View button) {
		NotificationItem item = null;
		if (!notifications.isEmpty() && button == notifications.get(0).getContentView()) {
			item = (NotificationItem) notifications.get(0);
		} else if (notifications.size() > 1 && button == notifications.get(1).getContentView()) {
			item = (NotificationItem) notifications.get(1);
		}
		
		if (item == null) {
			Log.e("AndroidNotificationManager", "Didn't find notification for view: " + button);
		} else if (item.getType() == 5 || 
				item.getType() == 6) {
			//Not allowed for those types
			Log.i("AndroidNotificationManager", "Toggling of flow messages not allowed.");
		} else {
			// Expanding from state 0 first sends any other state-1 item to state 2. From state 1,
			// if some item is in state 0, the expanded panel is hidden and state 4 is applied;
			// otherwise state 1 is applied again. In both cases, an item in state 2 returns to
			// state 0.
			if (item.getState() == 0) {
				NotificationItem expanded = findByType(1);
				if (expanded != null) {
					expanded.applyState(listener.getContext(), 2);
				}
				FlurryAgent.logEvent("Notification expanded");
				item.applyState(listener.getContext(), 1);
			} else if (item.getState() == 1) {
				//Toggling back from expanded
				NotificationItem frontItem = findByType(0);
				NotificationItem hiddenItem = findByType(2);
				if (frontItem != null) {
					//Another notification is already shown, collapse this immediately
					((Activity) listener.getContext()).findViewById(R.id.expandedNotificationPanel).setVisibility(View.GONE);
					item.applyState(listener.getContext(), 4);
				} else {
					FlurryAgent.logEvent("Notification expanded");
					item.applyState(listener.getContext(), 1);
				}
				if (hiddenItem != null) {
					hiddenItem.applyState(listener.getContext(), 0);
				}
			}
		}
	}
	
	/**
	 * Matches on getState, not getType, and returns the first match in list order, or null if
	 * there is none.
	 */
	private NotificationItem findByType(int type) {
		Iterator<NotificationItem> iterator = notifications.iterator();
		while (iterator.hasNext()) {
			NotificationItem next = (NotificationItem) iterator.next();
			
			if (next.getState() == type) {
				return next;
			}
		}
		return null;
	}
	
	private NotificationItem findByDismissButton(View button) {
		try {
			// The dismiss button's third ancestor must be the same view as the parent of the
			// entry's content view. A missing parent throws, which is logged and treated as no
			// match.
			if (!notifications.isEmpty() && button.getParent().getParent().getParent() == (View) notifications.get(0).getContentView().getParent()) {
				//Button belongs to first notification
				return (NotificationItem) notifications.get(0);
			} else if (notifications.size() > 1 && button.getParent().getParent().getParent() == (View) notifications.get(1).getContentView().getParent()) {
				return (NotificationItem) notifications.get(1);
			}
		} catch (Exception e) {
			Log.w("AndroidNotificationManager", "Failed to find dismiss button", e);
		}
		
		return null;
	}

	public final void clearNotifications() {
		// Empties the list without applying any state or stopping the updater. The next
		// processQueue with a listener then calls onNotificationHidden and stops updates.
		notifications.clear();
	}

	/**
	 * The priority a notification of the given type starts with: speed camera and speed warnings
	 * (types 0 and 2) stay above the threshold raisePriority sets, traffic notices fall below it.
	 */
	public static int priorityFor(int type) {
		switch (type) {
		case 0:
			return 20;
		case 2:
			return 18;
		case 1:
			return 12;
		case 3:
			return 8;
		case 4:
			return 7;
		case 5:
			return 6;
		case 6:
			return 5;
		default:
			return 4;
		}
	}

	public final void resetPriority() {
		priorityThreshold = 0;
	}

	public final void raisePriority(int category) {
		// Every category sets the same threshold of 16. That is above the priorityFor value of
		// every type except 0 and 2.
		priorityThreshold = 16;
	}
	
	/**
	 * Returns true only if a state-1 item exists and a listener is set. That item is hidden and
	 * moved to state 3, but stays in the list.
	 */
	public final boolean collapseExpanded() {
		boolean collapsed = false;
		
		NotificationItem item = findByType(1);
		if (item != null && listener != null) {
			((Activity) listener.getContext()).findViewById(R.id.expandedNotificationPanel).setVisibility(View.GONE);
			item.applyState(listener.getContext(), 3);
			collapsed = true;
		}
		
		return collapsed;
	}

}
