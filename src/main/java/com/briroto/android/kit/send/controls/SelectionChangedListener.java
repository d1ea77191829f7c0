package com.briroto.android.kit.send.controls;

/** 
 * Notified as the Invites associated with the Ticket change.
 */
public interface SelectionChangedListener {
    /**
     * Called after a recipient is added to or removed from the ticket.
     */
    void onSelectionChanged();    
}
