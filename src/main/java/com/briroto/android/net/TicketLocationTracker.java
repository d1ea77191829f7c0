package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.UserSettings;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.PhoneUtil;

///
/// TicketLocationTracker watches tickets and sets up a geofence
/// at the destination of each tracked ticket
///

class TicketLocationTracker implements EventListener
{
    ///
    /// Private Members
    ///

    private Session                 context;
    /**
     * Tracks each active ticket that has an id and a destination with a geofence, tagged with the
     * ticket id.
     */
    private TicketStore           ticketStore;
    private UserSettings            settings;
    private ShareListener           geofenceManager;

    ///
    /// Public Methods
    ///

    /**
     * Constructs a new TicketLocationTracker.
     */
    public TicketLocationTracker(Session context)
    {
        this.context = context;
        ticketStore = context.getTicketStore();
        settings = context.getSettings();
        geofenceManager = context.getSessionSettings();
    }

    ///
    /// TicketLocationTracker Methods
    ///

    // Listens to the given ticket and starts tracking its destination
    public void onTicketAdded(PrivateTicket ticket)
    {
        ticket.addListener(PhoneUtil.<com.briroto.android.api.EventListener>toCommon(this));

        // Then start off location work on the ticket
        startTracking(ticket);
    }

    // Stops tracking the given ticket and stops listening to it
    public void  onTicketRemoved(PrivateTicket ticket)
    {
        stopTracking(ticket);

        ticket.removeListener(PhoneUtil.toCommon(this));
    }

    ///
    /// EventListener Overriden Methods
    ///

    @Override
    public void onEvent(BrirotoClient source, int event_filter, int detail_code, Object detail_obj)
    {
        if (4 == event_filter)
        {
            // These bits are tested independently, so one event can start and then remove
            // tracking.
            if ((detail_code & 1) != 0)
            {
                startTracking((PrivateTicket)detail_obj);
            }

            if ((detail_code & 0x40) != 0)
            {
                refreshTicket((PrivateTicket)detail_obj);
            }

            if ((0x1000000 & detail_code) != 0)
            {
                // Track only while the ticket is sharing
                PrivateTicket ticket = (PrivateTicket)detail_obj;
                if (ticket.isActive())
                {
                    startTracking(ticket);
                }
                else
                {
                    stopTracking(ticket);
                }
            }

            if ((detail_code & 2) != 0)
            {
                onTicketRemoved((PrivateTicket)detail_obj);
            }
        }
        else if (8 == event_filter)
        {
            if ((detail_code & 0x10) != 0)
            {

                // Arrival events carry the place; its id is the ticket id.
                onArrived((com.briroto.android.core.Place)detail_obj);
            }
        }
        else if (65540 == event_filter)
        {
            if ((detail_code & 1) != 0)
            {
                // Iterate all tickets, ensuring all the destination locations are properly tracked
                GArray<com.briroto.android.api.Ticket> tickets = ticketStore.getTickets();
                for (int ii = 0, length = tickets.length(); ii < length; ++ii)
                {
                    PrivateTicket ticket = (PrivateTicket)tickets.at(ii);
                    refreshTicket(ticket);
                }
            }
        }
    }

    ///
    /// Private Methods
    ///

    // Checks if a location source is set
    private boolean hasLocationSource(PrivateTicket ticket)
    {
        // The ticket is ignored; the user setting decides for all tickets.
        return settings.getMode() != 0;
    }

    // Retrieves source for given ticket
    private int getLocationSource(PrivateTicket ticket)
    {
        return settings.getMode();
    }

    // Called to safely bring location tracking up to date
    private void refreshTicket(PrivateTicket ticket)
    {
        // If the ticket no longer qualifies, any existing geofence is removed.
        if (!startTracking(ticket))
        {
            stopTracking(ticket);
        }
    }

    // Checks for all conditions and starts tracking if they hold
    private boolean startTracking(PrivateTicket ticket)
    {
        // Ensure ticket is ready to be tracked
        if (!ticket.isActive() || PhoneUtil.isEmpty(ticket.getId()) || null == ticket.getDestination())
        {
            return false;
        }

        // Check location tracking
        if (!hasLocationSource(ticket))
        {
            return false;
        }

        startGeofence(ticket);
        return true;
    }

    // Sets up a geofence around the ticket's destination
    private void startGeofence(PrivateTicket ticket)
    {
        // Drop any previous geofence first
        stopTracking(ticket);

        GPlace place = ticket.getDestination();
        String ticketId = ticket.getId();

        // Get destination location
        double lat = place.getLatitude();
        double lng = place.getLongitude();
        // The ticket id is the geofence id, which onArrived uses to find the ticket.
        GeoItem geoItem = new GeoItem(lat, lng, 30.0, 3.0, ticketId);

        geofenceManager.addPlace(geoItem);
        ticket.addPoint(geoItem);
    }

    // Removes the ticket's geofence, if any
    private void stopTracking(PrivateTicket ticket)
    {
        com.briroto.android.core.Place locator = ticket.getPoints();
        if (null != locator)
        {
            geofenceManager.removePlace(locator);
            ticket.addPoint(null);
        }
    }

    // On successfully hitting destination area
    private void onArrived(com.briroto.android.core.Place place)
    {
        // Get ticket for place
        String ticketId = place.getId();
        // The place may outlive its ticket; a missing ticket makes arrival a no-op.
        PrivateTicket ticket = (PrivateTicket)ticketStore.findTicket(ticketId);
        if (null != ticket)
        {
            // Log ticket arrival
            context.getAnalytics().logEvent(ticket, PhoneUtil.literal("ticket"), PhoneUtil.literal("state"), PhoneUtil.literal("arrived"));

            // We stop event tracking for this place
            geofenceManager.removePlace(place);
            ticket.addPoint(null);

            // Location source 2 ends the ticket on arrival
            if (2 == getLocationSource(ticket))
            {
                // A duration of 0 ends the ticket.
                ticket.addPlace(0, (String)null, (GPlace)null);
            }

            // Fire arrival event
            ticket.onEvent(context, 4, 2097152, ticket);
            context.onEvent(context, 1, 2097152, ticket);
        }
    }
}
