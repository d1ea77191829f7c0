package com.briroto.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.net.PrivateTicket;

import org.junit.Test;

/**
 * A ticket made by BrirotoFactory.createInviteTicket: its states over time and the rules for
 * changing its fields.
 */
public class TicketStateTest
{
    private static PrivateTicket newTicket()
    {
        // The factory hands out the kit's own ticket, which the session drives through PrivateTicket.
        return (PrivateTicket) BrirotoFactory.createInviteTicket(60000, "On my way",
                BrirotoFactory.createPlace(59.3, 18.0, "Home"));
    }

    @Test
    public void aTicketRunsUntilItsExpiryAndThenCompletes()
    {
        PrivateTicket ticket = newTicket();
        assertEquals(1, ticket.getState());
        assertFalse(ticket.isActive());
        assertEquals(60000, ticket.getDuration());
        assertTrue(ticket.isDestination());

        ticket.setStartTime(1000);
        ticket.setActiveFlag(61000, true);
        assertEquals(61000, ticket.getExpireTime());
        assertEquals(60000, ticket.getDuration());

        assertTrue(ticket.isExpiredAt(30000));
        assertEquals(16, ticket.getState());
        assertTrue(ticket.isActive());
        // Still running at the expire time itself.
        assertFalse(ticket.isExpiredAt(61000));
        assertTrue(ticket.isExpiredAt(61001));
        assertEquals(64, ticket.getState());
        assertTrue(ticket.isRemoved());
        assertFalse(ticket.isActive());

        // A completed ticket takes no more changes.
        assertFalse(ticket.addPlace(120000, "Later", null));
        assertFalse(ticket.setFlags(true, false));
        assertFalse(ticket.addInvite(BrirotoFactory.createUser(2, null, "ann@example.com")));
        assertEquals("On my way", ticket.getMessage());
    }

    @Test
    public void betweenItsLastEventAndItsExpiryATicketOnlyMovesOnToCompletion()
    {
        PrivateTicket ticket = newTicket();
        ticket.setActiveFlag(61000, true);
        ticket.setActiveFlag(90000, false);

        assertTrue(ticket.isExpiredAt(70000));
        assertEquals(32, ticket.getState());
        assertFalse(ticket.isExpiredAt(10000));
        assertEquals(32, ticket.getState());
        assertTrue(ticket.isExpiredAt(90001));
        assertEquals(64, ticket.getState());
    }

    @Test
    public void fieldUpdatesKeepWhatIsNotGivenAndRefuseBadDurations()
    {
        PrivateTicket ticket = newTicket();

        // A negative duration other than -1 refuses the whole update.
        assertFalse(ticket.addPlace(-5, "Other", null));
        assertEquals("On my way", ticket.getMessage());
        // -1 keeps the duration, and an empty message keeps the message.
        assertTrue(ticket.addPlace(-1, "", null));
        assertEquals(60000, ticket.getDuration());
        assertEquals("On my way", ticket.getMessage());
        assertTrue(ticket.addPlace(30000, "Late", null));
        assertEquals(30000, ticket.getDuration());
        assertEquals("Late", ticket.getMessage());

        // Clearing empties the chosen fields only.
        assertTrue(ticket.setFlags(false, true));
        assertNull(ticket.getDestination());
        assertEquals("Late", ticket.getMessage());

        // An archived ticket only takes an expiry, without its message.
        ticket.setPublic(false);
        assertTrue(ticket.isArchived());
        assertFalse(ticket.addPlace(30000, null, null));
        assertFalse(ticket.setFlags(true, false));
        assertTrue(ticket.addPlace(0, "Ignored", null));
        assertEquals(0, ticket.getDuration());
        assertEquals("Late", ticket.getMessage());
    }

    @Test
    public void theExpireTimeIsSetOnlyBeforeTheServerKnowsTheTicket()
    {
        PrivateTicket ticket = newTicket();
        ticket.setExpireTime(5000);
        assertEquals(5000, ticket.getExpireTime());

        ticket.setKeyAt("abc123", 1000);
        ticket.setExpireTime(9000);
        assertEquals(5000, ticket.getExpireTime());
        assertEquals("abc123", ticket.getId());
    }
}
