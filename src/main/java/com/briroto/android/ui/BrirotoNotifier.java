/*
 * Keeps a service's notifications in step with ticket state. The notifier is itself the list of
 * tracked notifications. In attach it registers as a listener on the client, the client's status
 * and the client's listener, and it recomputes everything in update, both on relevant events and
 * on a one-second Handler tick while the list is non-empty. Invite, group and request
 * notifications live in separate fields and are created or removed by count setters, not by
 * update. The notifier also decides which notification keeps the service in the foreground. Most
 * methods read service and briroto, so attach must come first.
 */
package com.briroto.android.ui;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Handler;

import com.briroto.android.api.ActiveStatus;
import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Invite;
import com.briroto.android.api.Listener;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.UserSettings;
import com.briroto.android.hal.ErrorCodes;
import com.briroto.android.hal.ForegroundManager;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.net.Logger;
import com.briroto.android.net.Session;

import java.util.LinkedList;

public class BrirotoNotifier extends LinkedList<BaseNotification> implements EventListener, NotificationController, Runnable
{
    Service service;
    /**
     * Icon table read by the notifications this notifier creates; attach fills it from the
     * client's platform, which requires briroto to be a Session.
     */
    ErrorCodes icons;
    BrirotoClient briroto;

    private NotificationManager notificationManager = null;

    /**
     * The notification last passed to startForeground, or null; BaseNotification.remove clears it
     * when that notification goes away.
     */
    BaseNotification currentNotification = null;

    /**
     * A Handler built with no arguments binds to the constructing thread's looper, so update's
     * ticks run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * These are kept outside the list, so update never marks them stale.
     */
    private InviteNotification brirotoNotification = null;
    private InviteNotification groupNotification = null;
    private InviteNotification requestNotification = null;

    /**
     * Seeded from the current epoch second masked to 30 bits, so the start is never negative.
     */
    int nextNotificationId = (int)((System.currentTimeMillis() / 1000L) & 0x3FFFFFFF);
    
    public BrirotoNotifier() {};
    
    @Override
    public void attach(Service service, BrirotoClient briroto)
    {
    	this.service = service;
    	this.briroto = briroto;

        icons = ((Session)briroto).getPlatform().getErrorCodes();

    	// listen to all core events
    	this.briroto.addListener(this);
    	ActiveStatus activeStatus = this.briroto.getStatus();
    	if (activeStatus != null)
    	{
        	activeStatus.addListener(this);
    	}
    	Listener listener = this.briroto.getListener();
    	if (listener != null)
    	{
	    	listener.addListener(this);
    	}

    	update();
    }

    @Override
    public void release()
    {
        if (handler != null)
        {
            // Pending ticks are dropped first; the update below posts a new one only if some
            // entries survive.
            handler.removeCallbacks(this);
        }

    	if (briroto != null)
    	{
    		ActiveStatus activeStatus = briroto.getStatus();
    		if (activeStatus != null)
    		{
    			activeStatus.removeListener(this);
    		}
        	Listener listener = briroto.getListener();
        	if (listener != null)
        	{
    	    	listener.removeListener(this);
        	}
    		briroto.removeListener(this);
    		// Once briroto is null, the update below finds no tickets, removes the transient
    		// notifications and stops foreground.
    		briroto = null;
    	}

    	// cleanup
    	update();

    	// notification cleanup etc.
    	setBrirotoCount(0);
    	setGroupCount(0);
    	setRequestCount(0);
    	
        // Cleared last because update and the count setters still use the service.
        service = null;
    }
    
	public NotificationManager getNotificationManager()
	{
		if (notificationManager == null)
		{
			// The first call needs a non-null service; later calls return the cached manager.
			notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}
	
	public void setBrirotoCount(int value)
	{
		// Only transitions act: a rise from 0 to a positive count creates and posts the
		// notification, a drop to 0 or below removes it, and a change such as 2 to 5 leaves the
		// existing one untouched.
		boolean required = (value > 0);
		if ((required) && (brirotoNotification == null))
		{
			brirotoNotification = new BrirotoReceivedNotification(this);
		}
		else if ((!required) && (brirotoNotification != null))
		{
			brirotoNotification.remove();
			brirotoNotification = null;
		}
	}
	
	public void setGroupCount(int value)
	{
		// Same transition rule as setBrirotoCount.
		boolean required = (value > 0);
		if ((required) && (groupNotification == null))
		{
			groupNotification = new GroupInviteNotification(this);
		}
		else if ((!required) && (groupNotification != null))
		{
			groupNotification.remove();
			groupNotification = null;
		}
	}

	public void setRequestCount(int value)
	{
		boolean required = (value > 0);
		if ((required) && (requestNotification == null))
		{
			requestNotification = new RequestNotification(this);
		}
		else if ((!required) && (requestNotification != null))
		{
			requestNotification.remove();
			requestNotification = null;
		}
	}

	public void addArrival(Ticket ticket)
	{
		if (briroto != null)
		{
			UserSettings settings = briroto.getSettings();
			// Arrivals are shown only in settings mode 1; the ticket must be non-null because its
			// id is read.
			if ((settings != null) && (1 == settings.getMode()))
			{
				long now = System.currentTimeMillis();
				// Once in the list, update keeps it while its ticket has time remaining and drops
				// it afterward.
				add(new ArrivalNotification(this, ticket.getId(), now));
			}
		}
	}
	
	public void update()
	{
		// mark all notifications stale
		for (BaseNotification notification : this)
		{
			// Only transient entries are marked; any still stale after the scans below are
			// cancelled and removed.
			if (notification.isTransient())
			{
				notification.stale = true;
			}
		}

		// group glympses
		int brirotoGroupIds = 0;
		int brirotoGroupBrirotoPendingCount = 0;
		int brirotoGroupInvitesSentCount = 0;
		int brirotoGroupInvitesViewedCount = 0;
		int brirotoGroupInvitesViewedRecentlyCount = 0;
		long brirotoGroupDuration = 0;

		// update briroto groups
		long now = System.currentTimeMillis();
		if (briroto != null)
		{
			// Expiry is measured against the client's time, while refresh receives the device time
			// now.
			long time = briroto.getTime();
			if (briroto.getTicketStore() != null)
			{
				Iterable<Ticket> ticketIterator = PhoneUtil.toIterable(briroto.getTicketStore().getTickets());
				for (Ticket ticket : ticketIterator)
				{
					// The scan stops at the first removed ticket or the first one more than 60 s
					// past expiry, so tickets after it are not counted.
					if ((ticket.isRemoved()) || (ticket.getExpireTime() + 60000L <= time))
					{
						break;
					}

					// Remaining time clamps at 0: an expiry 90000 ms ahead gives 90000, and one
					// 30000 ms ago gives 0. The group duration is the largest remaining value.
					long remaining = (ticket.getExpireTime() > time) ? (ticket.getExpireTime() - time) : 0;
					brirotoGroupDuration = (remaining > brirotoGroupDuration) ? remaining : brirotoGroupDuration;

					// Tickets in the 60 s grace period still count here, so the status
					// notification stays even when the pending count is 0.
					brirotoGroupIds++;
					if (remaining > 0)
					{
						brirotoGroupBrirotoPendingCount++;
						int viewed = 0;
						int pending = 0;
						int recent = 0;
						Iterable<Invite> inviteIterator = PhoneUtil.toIterable(ticket.getInvites());
						for (Invite invite : inviteIterator)
						{
							pending++;
							long lastViewed = invite.getLastViewTime();
							if (lastViewed > 0)
							{
								viewed++;
								// A view counts as recent if it is at most 180 s old or stamped at
								// or after the client's time.
								if ((lastViewed >= time) || ((time - lastViewed) <= 180 * 1000))
								{
									recent++;
								}
							}
						}
						brirotoGroupInvitesViewedRecentlyCount += recent;
						brirotoGroupInvitesViewedCount += viewed;
						brirotoGroupInvitesSentCount += pending;

						// keep the notification of this ticket
						if (1 == briroto.getSettings().getMode())
						{
							for (BaseNotification notification : this)
							{
								// Only the first matching non-persistent entry is kept for each
								// ticket.
								if (PhoneUtil.idsMatch(notification.ticketId, ticket.getId()) && !notification.isPersistent())
								{
									notification.stale = false;
									break;
								}
							}
						}
					}
				}
			}
		}

		// find the current briroto notification (only one)
		int index = 0;
		BaseNotification topNotification = null;
		boolean currentNotificationUpdated = false;
		while (index < size())
		{
			BaseNotification notification = get(index);
			if (brirotoGroupIds > 0)
			{
				// The first entry without a ticket id becomes the top notification and receives
				// the totals.
				if ((topNotification == null) && (notification.ticketId == null))
				{
					notification.stale = false;
					if (notification == currentNotification)
					{
						// combined with the code below, prevents thrashing
						currentNotificationUpdated = true;
					}
					// This argument order passes recent views as invitesViewedCount and all views
					// as invitesDeliveredCount.
					notification.refresh(null, brirotoGroupBrirotoPendingCount, brirotoGroupInvitesViewedRecentlyCount, brirotoGroupInvitesViewedCount, brirotoGroupInvitesSentCount, brirotoGroupDuration, now);
					topNotification = notification;
				}
			}

			// stale removal
			if (notification.stale)
			{
				// The index is not advanced because the next entry shifts into this slot.
				notification.remove();
				remove(index);
			}
			else
			{
				index++;
			}
		}
		
		// create as required
		if (brirotoGroupIds > 0)
		{
			if (topNotification == null)
			{
				// No entry qualified, so a status notification is created, added to the list and
				// shown through refresh.
				topNotification = new BrirotoStatusNotification(this);
				add(topNotification);
				topNotification.refresh(null, brirotoGroupBrirotoPendingCount, brirotoGroupInvitesViewedRecentlyCount, brirotoGroupInvitesViewedCount, brirotoGroupInvitesSentCount, brirotoGroupDuration, now);
			}
		}

		// if the briroto notification has changed, update foreground status
		if (!currentNotificationUpdated)
		{
			// When the top entry was already current, startForeground is skipped, so the
			// one-second ticks don't repeat the call.
			if (topNotification != null)
			{
				currentNotification = topNotification;
				ForegroundManager.startForeground(service, currentNotification.notificationId, currentNotification);
			}
			else if (currentNotification != null)
			{
				ForegroundManager.stopForeground(service, true);
				currentNotification = null;
			}
		}

		// update interval
		handler.removeCallbacks(this);
		// Ticks repeat every second only while the list is non-empty.
		if (!isEmpty())
		{
			handler.postDelayed(this, 1000);
		}
	}
	
	public boolean removeByTicket(String ticketId)
	{
    	Logger.log(1, "Removing Notification");

		BaseNotification notification = null;
		for (BaseNotification t : this)
		{
			// Persistent entries, such as the status notification, are never removed by ticket.
			if (!t.isPersistent())
			{
				if (PhoneUtil.idsMatch(t.ticketId, ticketId))
				{
					notification = t;
					break;
				}
			}
		}

		boolean removed = false;
		if (notification != null)
		{
			notification.remove();
			remove(notification);
			removed = true;
		}
		
		return removed;
	}
	
	public boolean removeById(int notificationId)
	{
    	Logger.log(1, "Removing Notification");
    	
		BaseNotification notification = null;
		for (BaseNotification t : this)
		{
			// Any entry can match by id, including the status notification; if that entry holds
			// the foreground, its remove stops the foreground.
			if (t.notificationId == notificationId)
			{
				notification = t;
				break;
			}
		}

		boolean removed = false;
		if (notification != null)
		{
			notification.remove();
			remove(notification);
			removed = true;
		}
		
		return removed;
	}

	@Override
	public void run()
	{
		update();
	}

	@Override
	public void onEvent(BrirotoClient briroto, int type, int whats, Object extra)
	{
		// update as required
		if (1 == type)
		{
			// The arrival is added before the update below, so when both bits arrive in one event,
			// update already sees it.
			if ((whats & 0x200000) != 0)
			{
				addArrival((Ticket)extra);
			}
			if ((whats & 0x1E0000) != 0)
			{
				update();
			}
		}
		else if (5 == type)
		{
			if ((whats & 3) != 0)
			{
				update();
			}
		}
		else if (6 == type)
		{
			update();
		}
		else if (NotificationFlags.MASK_NOTIFICATIONS == type)
		{
			// update notification state
			if ((whats & NotificationFlags.FLAG_BRIROTO) != 0)
			{
				// For this event type extra must be a Long, or the cast throws; the value is cut
				// to an int.
				setBrirotoCount((int) ((Long)extra).longValue());
			}
			// Only briroto is tested on its own; group, request and arrival are exclusive
			// branches, and all of them read the same Long from extra.
			if ((whats & NotificationFlags.FLAG_GROUP) != 0)
			{
				setGroupCount((int) ((Long)extra).longValue());
			}
			else if ((whats & NotificationFlags.FLAG_REQUEST) != 0)
			{
				setRequestCount((int) ((Long)extra).longValue());
			}
			else if ((whats & NotificationFlags.FLAG_ARRIVAL) != 0)
			{
				// Here the Long is a notification id, not a count.
				removeById((int) ((Long)extra).longValue());
			}
		}
	}
}
