/*
 * Background task that links invite targets to address-book groups or to known members. A worker
 * loop calls complete(), which sorts the targets and matches the address targets against the
 * groups supplied earlier through onGroupsLoaded. Because isDone() is true, begin() is then posted
 * to the dispatcher; it attaches a handler to each phone invite and each matched invite, then
 * fires the callback. The target lists built in complete() carry the state between the two phases.
 */
package com.briroto.android.net;

import com.briroto.android.hal.Clock;
import com.briroto.android.core.GArray;

/**
 * Matches invite targets against the loaded address book groups.
 */
class ContactMatcher extends BaseTask implements GroupLoader
{
    /**
     * Milliseconds the worker sleeps after matching, inside complete().
     */
    public static final long POLL_INTERVAL_MS = 10;

    public ContactMatcher(Session session, GArray<com.briroto.android.api.Invite> targets, ResultCallback callback)
    {
        m_session = session;
        m_inputItems = targets;
        m_doneCallback = callback;
    }

    @Override
    public void onGroupsLoaded(com.briroto.android.hal.VectorArray<Contact> groups)
    {
        // Must be set before complete() runs whenever any address target exists, because matching
        // reads these groups.
        m_sourceGroups = groups;
    }

    @Override
    public void complete()
    {
        classifyAndMatch();
        // Short pause before the task finishes.
        Clock.sleep(POLL_INTERVAL_MS);
    }

    private void classifyAndMatch()
    {
        int i;
        int len = m_inputItems.length();

        // Sort out the phone targets from the address targets.
        m_phoneTargets = new com.briroto.android.hal.VectorArray<com.briroto.android.api.Invite>(len);
        m_addressTargets = new com.briroto.android.hal.VectorArray<com.briroto.android.api.Invite>(len);
        for(i = 0; i < len; i++)
        {
            // Every input is cast to PrivateInvite, so each target must be of that type.
            PrivateInvite invite = (PrivateInvite)m_inputItems.at(i);
            int type = invite.getType();
            // Targets that already carry a payload are left out of both lists, and types other
            // than 1, 2 and 3 are dropped as well.
            if(invite.getPayload() != null)
            {
                continue;
            }
            else if((3 == type) || (2 == type))
            {
                m_addressTargets.addElement(invite);
            }
            else if(1 == type)
            {
                m_phoneTargets.addElement(invite);
            }
        }

        len = m_addressTargets.size();
        if(len == 0)
        {
            // With no address targets the matched lists stay null, and begin() treats that as
            // nothing to attach.
            return;
        }

        m_matchedTargets = new com.briroto.android.hal.VectorArray<com.briroto.android.api.Invite>(len);
        m_matchedGroups = new com.briroto.android.hal.VectorArray<Contact>(len);
        int groupsCount = m_sourceGroups.size();
        int outerIndex = 0;
        // Groups are scanned in order until every address target is matched or the task is
        // aborted. Example: targets A (type 3, 555) and B (type 2, x). Group G1 holds a type 1
        // address 555, so A pairs with G1 and len drops to 1. G2 holds a type 2 address x, so B
        // pairs with G2, len reaches 0 and the method returns.
        while((outerIndex < groupsCount) && !m_aborted)
        {
            Contact group = m_sourceGroups.elementAt(outerIndex);
            GArray<AddressInfo> addresses = group.getItems();
            int innerLen = addresses.length();
            for(int innerIndex = 0; innerIndex < innerLen; ++innerIndex)
            {
                AddressInfo address = addresses.at(innerIndex);
                int type = address.getType();
                com.briroto.android.api.Invite match = null;
                // A group address of type 1 is compared with invites of type 3, and type 2 with
                // type 2; other address types do not match.
                if(1 == type)
                {
                    match = findMatch(address, len, 3);
                }
                else if(2 == type)
                {
                    match = findMatch(address, len, 2);
                }
                if(null != match)
                {
                    // Removing the match keeps it from pairing with a later group. The two matched
                    // lists grow together, so index i in one pairs with index i in the other.
                    m_addressTargets.removeElement(match);
                    m_matchedTargets.addElement(match);
                    m_matchedGroups.addElement(group);
                    // Break to outer.
                    break;
                }
            }
            // Recompute.
            len = m_addressTargets.size();
            if(len == 0)
            {
                // All address targets handled, so bail.
                return;
            }
            // Increment.
            outerIndex++;
        }
    }

    private com.briroto.android.api.Invite findMatch(AddressInfo info, int len, int targetType)
    {
        com.briroto.android.api.Invite result = null;
        com.briroto.android.api.Invite candidate;
        String addressA = info.getAddress();
        // len is the current size of m_addressTargets; the first candidate of the wanted type
        // whose address PhoneUtil.isEqual accepts is returned.
        for(int i = 0; i < len; i++)
        {
            candidate = m_addressTargets.at(i);
            if((candidate.getType() == targetType) &&
                com.briroto.android.hal.PhoneUtil.isEqual(addressA, candidate.getAddress()))
            {
                result = candidate;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean isDone()
    {
        return true;
    }

    @Override
    public void begin()
    {
        // Nothing is attached and no callback fires if the session has stopped or the task was
        // aborted.
        if(m_session.isStarted() && !m_aborted)
        {
            if(m_phoneTargets != null)
            {
                MessageStore store = m_session.getMembers();
                int len = m_phoneTargets.length();
                for(int i = 0; i < len; i++)
                {
                    PrivateInvite invite = (PrivateInvite)m_phoneTargets.at(i);
                    // The lookup passes true as its second argument, and whatever participant
                    // comes back is wrapped in a MemberRecord without a null check.
                    Participant user = store.findMember(invite.getAddress(), true);
                    // Attach the user found by address.
                    invite.setHandler(new MemberRecord(user));
                }
            }
            if(m_matchedTargets != null)
            {
                int len = m_matchedTargets.length();
                for(int i = 0; i < len; i++)
                {
                    PrivateInvite invite = (PrivateInvite)m_matchedTargets.at(i);
                    // Attach the matched group.
                    invite.setHandler(m_matchedGroups.at(i));
                }
            }
            if(m_doneCallback != null)
            {
                m_doneCallback.dispatch(m_session);
            }
        }
    }

    private ResultCallback m_doneCallback;
    private Session m_session;
    private GArray<com.briroto.android.api.Invite> m_inputItems;
    private com.briroto.android.hal.VectorArray<com.briroto.android.api.Invite> m_phoneTargets;
    private com.briroto.android.hal.VectorArray<com.briroto.android.api.Invite> m_addressTargets;
    private com.briroto.android.hal.VectorArray<Contact> m_sourceGroups;
    private com.briroto.android.hal.VectorArray<com.briroto.android.api.Invite> m_matchedTargets;
    private com.briroto.android.hal.VectorArray<Contact> m_matchedGroups;
}
