package com.briroto.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.briroto.android.net.PrivateInvite;

import org.junit.Test;

/**
 * Invites made by BrirotoFactory.createUser: the type read from an address, how a ticket takes
 * and gives them up, and their sending states.
 */
public class InviteStateTest
{
    @Test
    public void theTypeIsReadFromTheAddressWhenNotGiven()
    {
        assertEquals(2, BrirotoFactory.createUser(0, null, "ann@example.com").getType());
        assertEquals(4, BrirotoFactory.createUser(0, null, "@ann").getType());
        assertEquals(3, BrirotoFactory.createUser(0, null, " +46 (70) 123-45 ").getType());
        assertNull(BrirotoFactory.createUser(0, null, "a1b2c3"));
        assertNull(BrirotoFactory.createUser(0, null, "ann@.com"));
        assertNull(BrirotoFactory.createUser(0, null, "#"));

        // Groups: '#' makes a visible one, '!' a hidden one; the address loses its marker.
        Invite group = BrirotoFactory.createUser(0, null, "#Hikers");
        assertEquals(7, group.getType());
        assertTrue(group.isVisible());
        assertEquals("hikers", group.getAddress());
        assertFalse(BrirotoFactory.createInviteByName("!Hikers").isVisible());
        assertNull(BrirotoFactory.createInviteByName("# "));

        // A share invite given only a name keeps it as its address.
        Invite share = BrirotoFactory.createUser(8, "Ann", null);
        assertEquals("Ann", share.getAddress());
        assertNull(share.getName());

        // Equal means the same type and address, in any case.
        assertTrue(BrirotoFactory.createUser(2, "A", "Ann@Example.com")
                .isEqual(BrirotoFactory.createUser(2, "B", "ann@example.com")));
        assertFalse(BrirotoFactory.createUser(2, null, "ann@example.com")
                .isEqual(BrirotoFactory.createUser(3, null, "ann@example.com")));
    }

    @Test
    public void aTicketTakesEachRecipientOnce()
    {
        Ticket ticket = BrirotoFactory.createInviteTicket(60000, null, null);
        Invite ann = BrirotoFactory.createUser(2, "Ann", "ann@example.com");

        assertTrue(ticket.addInvite(ann));
        assertFalse(ticket.addInvite(ann));
        assertFalse(ticket.addInvite(BrirotoFactory.createUser(2, "Ann again", "ann@example.com")));
        assertFalse(ticket.addInvite(BrirotoFactory.createUser(3, "No number", "")));
        assertFalse(ticket.addInvite(null));
        // One twitter invite a ticket; links any number of times.
        assertTrue(ticket.addInvite(BrirotoFactory.createUser(4, null, "@ann")));
        assertFalse(ticket.addInvite(BrirotoFactory.createUser(4, null, "@bob")));
        assertTrue(ticket.addInvite(BrirotoFactory.createUser(6, null, null)));
        assertTrue(ticket.addInvite(BrirotoFactory.createUser(6, null, null)));

        assertEquals(4, ticket.getInvites().length());
        assertSame(ann, ticket.findInviteByAddress("ann@example.com"));
        assertEquals(4, ticket.getInviteAt(4).getType());
    }

    @Test
    public void removalDependsOnTheInvitesState()
    {
        Ticket ticket = BrirotoFactory.createInviteTicket(60000, null, null);
        Invite ann = BrirotoFactory.createUser(2, null, "ann@example.com");
        PrivateInvite bob = (PrivateInvite) BrirotoFactory.createUser(2, null, "bob@example.com");
        ticket.addInvite(ann);
        ticket.addInvite(bob);

        assertTrue(ticket.removeInvite(ann));
        assertFalse(ticket.removeInvite(ann));
        assertNull(ticket.findInviteByAddress("ann@example.com"));

        bob.setState(5);
        assertFalse(ticket.removeInvite(bob));
        bob.setState(7);
        assertTrue(ticket.removeInvite(bob));
        assertEquals(0, ticket.getInvites().length());
    }

    @Test
    public void sendingStartsOnlyFromReadyAndFinishingNeedsTheServersCode()
    {
        PrivateInvite invite = (PrivateInvite) BrirotoFactory.createUser(2, null, "ann@example.com");
        assertFalse(invite.startSending());

        invite.setState(3);
        assertTrue(invite.startSending());
        assertEquals(2, invite.getState());
        assertFalse(invite.finish(true));

        invite.setCode("k3x");
        assertTrue(invite.finish(false));
        assertEquals(8, invite.getState());
        assertFalse(invite.finish(true));
        assertEquals(8, invite.getState());
    }
}
