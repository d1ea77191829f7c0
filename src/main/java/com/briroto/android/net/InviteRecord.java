/*
 * Holds one invite: its type, name, address, state, server code and URL, text, times and flags.
 * create works out a type from the address when none is given and normalizes group addresses.
 * During a device-side send, startSending and finish move the state, and finish reports the
 * outcome through the session's server post. onResult writes fields into a ValueMap and onError
 * reads them back under the same keys. The static helpers convert type and status numbers to and
 * from names and guess a type from an address.
 */
package com.briroto.android.net;

import com.briroto.android.api.Invite;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;

public class InviteRecord implements PrivateInvite
{
    /**
     * A default record has type 0, is hidden and in state 0, and all its strings are null.
     */
    public InviteRecord()
    {
        m_type = 0;
        m_visible = false;
        m_state = 0;
        m_createdTime = 0;
        m_lastViewTime = 0;
        m_viewers = 0;
    }

    public InviteRecord(int type, String name, String address)
    {
        m_type = type;
        m_visible = false;
        // A share invite given only a name keeps it as the address
        if (8 == type && PhoneUtil.isEmpty(address) && !PhoneUtil.isEmpty(name))
        {
            // For example, type 8 with name "x" and an empty address stores "x" as the address and
            // a null name. Any other combination keeps both values as given.
            m_address = name;
            m_name = null;
        }
        else
        {
            m_name = name;
            m_address = address;
        }
        m_state = 0;
        m_createdTime = 0;
        m_lastViewTime = 0;
        m_viewers = 0;
    }

    /**
     * Returns null when no type can be found from the address, or when a group address fails
     * normalization.
     */
    public static Invite create(int type, String name, String address)
    {
        if (0 == type)
        {
            type = typeFromAddress(address);
        }
        if (0 == type)
        {
            return null;
        }
        boolean visible = false;
        if (7 == type) // group
        {
            // Visibility is taken from the address before normalization, so "#name" gives a
            // visible group and "!name" a hidden one. Invites of other types always start hidden.
            visible = (!PhoneUtil.isEmpty(address) && address.startsWith("#"));
            address = CommandParser.normalize(address, true);
            if (null == address) return null;
        }
        InviteRecord invite = new InviteRecord(type, name, address);
        invite.setVisible(visible);
        return invite;
    }

    @Override
    public int getType()
    {
        return m_type;
    }
    @Override
    public String getAddress()
    {
        return m_address;
    }
    @Override
    public String getName()
    {
        return m_name;
    }
    @Override
    public void setBrand(String brand)
    {
        m_brand = brand;
    }
    @Override
    public void setBrandIfUnset(String brand)
    {
        // The brand is replaced only when PhoneUtil.isEmpty reports the current one empty, so the
        // first non-empty brand stays.
        if (PhoneUtil.isEmpty(m_brand))
        {
            m_brand = brand;
        }
    }
    @Override
    public String getDisplayName()
    {
        // Returns the brand, not the name or the address.
        return m_brand;
    }
    @Override
    public void setVisible(boolean visible)
    {
        m_visible = visible;
    }
    @Override
    public boolean isVisible()
    {
        return m_visible;
    }
    @Override
    public String getToken()
    {
        // Returns the code that SendInviteRequest sets from the server's id. DeleteInviteRequest
        // uses it as the invite id in its URL.
        return m_code;
    }
    @Override
    public String getUrl()
    {
        return m_url;
    }
    @Override
    public int getState()
    {
        return m_state;
    }
    @Override
    public long getCreatedTime()
    {
        return m_createdTime;
    }
    @Override
    public long getLastViewTime()
    {
        return m_lastViewTime;
    }
    @Override
    public int getViewers()
    {
        return m_viewers;
    }
    @Override
    public boolean startSending()
    {
        boolean changed = false; // assume no change to start
        // Only state 3 can move to 2. Any other state is left alone and false is returned.
        if (3 == m_state)
        {
            changed = true;
            m_state = 2;
        }
        return changed;
    }
    @Override
    public boolean finish(boolean success)
    {
        boolean changed = false; // assume no change to start
        // Finishing needs state 3 or 2 and a non-empty code, so an invite that has no code never
        // finishes. For example, state 2 with a code set and success false ends in state 8.
        if ((3 == m_state || 2 == m_state) && !PhoneUtil.isEmpty(m_code))
        {
            changed = true;
            m_state = (success) ? 4 : 8;

            // Report the new state to the server
            if ((null != m_session))
            {
                // Without a session the state still changes, but nothing is reported.
                m_session.getServerPost().removeContact(this);
            }
        }
        return changed;
    }
    /**
     * True once the invite was delivered (state 4).
     */
    @Override
    public boolean isAccepted()
    {
        return (4 == m_state);
    }

    /**
     * The address of an email invite (type 2), else null.
     */
    @Override
    public String getEmail()
    {
        return (2 == m_type) ? m_address : null;
    }

    /**
     * Sets the visible flag and tells whether it changed.
     */
    @Override
    public boolean updateVisible(boolean isVisible)
    {
        // For example, if the invite is visible, updateVisible(true) returns false, and a
        // following updateVisible(false) returns true.
        boolean changed = (m_visible != isVisible);
        m_visible = isVisible;
        return changed;
    }

    @Override
    public String getText()
    {
        return m_text;
    }
    @Override
    public String getError()
    {
        return m_error;
    }
    @Override
    public Invite getCopy()
    {
        // The copy carries only type, name and address. State, code, URL, times and flags start at
        // their defaults, and the constructor's type-8 rule runs again on the copied values.
        return new InviteRecord(m_type, m_name, m_address);
    }

    @Override
    public void setSession(Session session)
    {
        m_session = session;
    }
    @Override
    public void setState(int state)
    {
        m_state = state;
    }
    @Override
    public void setType(int type)
    {
        m_type = type;
    }
    @Override
    public void setName(String name)
    {
        m_name = name;
    }
    @Override
    public void setAddress(String address)
    {
        m_address = address;
    }
    @Override
    public void setCode(String code)
    {
        m_code = code;
    }
    @Override
    public void setUrl(String url)
    {
        m_url = url;
    }
    @Override
    public void setCreatedTime(long createdTime)
    {
        m_createdTime = createdTime;
    }
    @Override
    public void setLastViewTime(long lastViewTime)
    {
        m_lastViewTime = lastViewTime;
    }
    @Override
    public void setViewers(int viewers)
    {
        m_viewers = viewers;
    }
    @Override
    public void setMessage(String message)
    {
        m_message = message;
    }
    @Override
    public String getMessage()
    {
        return m_message;
    }
    @Override
    public void setText(String text)
    {
        m_text = text;
    }
    @Override
    public void setError(String error)
    {
        m_error = error;
    }
    @Override
    public void setHandler(Contact handler)
    {
        m_handler = handler;
    }
    @Override
    public Contact getPayload()
    {
        return m_handler;
    }
    @Override
    public void setNote(String tag)
    {
        m_tag = tag;
    }

    @Override
    public String getTitle()
    {
        return m_tag;
    }
    @Override
    public boolean isEqual(GCommon item)
    {
        InviteRecord record = (InviteRecord)item;
        boolean isEqual = false;
        if ((null != record) && (m_type == record.m_type))
        {
            if ((null != m_address) && (null != record.m_address))
            {
                isEqual = m_address.equalsIgnoreCase(record.m_address);
            }
            else
            {
                // When one address is null this compares references, which is true only when both
                // are null.
                isEqual = (m_address == record.m_address);
            }
        }
        return isEqual;
    }

    @Override
    public void onResult(ValueMap output, int flags)
    {
        // Type, state, created time and visibility are always written. The string fields are
        // written only when they are non-empty.
        output.put(PhoneUtil.key("type"), m_type);
        output.put(PhoneUtil.key("st"), m_state);
        output.put(PhoneUtil.key("cts"), m_createdTime);
        output.put(PhoneUtil.key("vis"), m_visible);
        if (!PhoneUtil.isEmpty(m_name))
        {
            output.put(PhoneUtil.key("name"), m_name);
        }
        if (!PhoneUtil.isEmpty(m_address))
        {
            output.put(PhoneUtil.key("addr"), m_address);
        }
        if (!PhoneUtil.isEmpty(m_code))
        {
            output.put(PhoneUtil.key("code"), m_code);
        }
        if (!PhoneUtil.isEmpty(m_url))
        {
            output.put(PhoneUtil.key("url"), m_url);
        }
        if (!PhoneUtil.isEmpty(m_text))
        {
            output.put(PhoneUtil.key("text"), m_text);
        }
    }
    @Override
    public void onError(ValueMap input)
    {
        // Restores the fields that onResult writes, reading them under the same keys.
        m_type = (int)input.getLong(PhoneUtil.key("type"));
        m_name = input.getString(PhoneUtil.key("name"));
        m_address = input.getString(PhoneUtil.key("addr"));
        // Visibility is restored from the key's value; a missing key reads as hidden.
        m_visible = (0 != input.getLong(PhoneUtil.key("vis")));
        m_code = input.getString(PhoneUtil.key("code"));
        m_url = input.getString(PhoneUtil.key("url"));
        m_state = (int)input.getLong(PhoneUtil.key("st"));
        m_createdTime = input.getLong(PhoneUtil.key("cts"));
        m_text = input.getString(PhoneUtil.key("text"));
    }

    //////////////////////////////////////////
    // Public static member functions
    //////////////////////////////////////////
    public static boolean isServerSend(int type)
    {
        // Only account, email and group return true. Every other type, including 0 and unknown
        // values, returns false.
        switch (type)
        {
            case 1: // account
            case 2: // email
            case 7: // group
            {
                return true;
            }

            case 6: // link
            {
                return false;
            }

            case 8: // share
            case 9: // clipboard
            {
                return false;
            }
        }
        return false;
    }
    public static String typeToName(int type)
    {
        // Types 1 to 9 each have a name, and any other value maps to the key for "unknown".
        switch (type)
        {
            case 3: return PhoneUtil.key("sms");
            case 2: return PhoneUtil.key("email");
            case 4: return PhoneUtil.key("twitter");
            case 5: return PhoneUtil.key("facebook");
            case 6: return PhoneUtil.key("link");
            case 1: return PhoneUtil.key("account");
            case 7: return PhoneUtil.key("group");
            case 9: return PhoneUtil.key("clipboard");
            case 8: return PhoneUtil.key("share");
            default: return PhoneUtil.key("unknown");
        }
    }
    public static int nameToType(String name)
    {
        // Maps the same nine names back to their type numbers. Matching is case-sensitive, name
        // must be non-null, and any other string gives 0.
        if (name.equals("sms")) return 3;
        else if (name.equals("email")) return 2;
        else if (name.equals("twitter")) return 4;
        else if (name.equals("facebook")) return 5;
        else if (name.equals("link")) return 6;
        else if (name.equals("account")) return 1;
        else if (name.equals("group")) return 7;
        else if (name.equals("clipboard")) return 9;
        else if (name.equals("share")) return 8;
        return 0;
    }
    public static int statusFromName(String name)
    {
        // Unknown names give 0. "client" gives 2, the same state that startSending sets.
        if (name.equals("sent")) return 4;
        else if (name.equals("sending")) return 1;
        else if (name.equals("client")) return 2;
        else if (name.equals("failed")) return 8;
        return 0;
    }
    public static int typeFromAddress(String address)
    {
        int type = 0;
        // The address is trimmed first, so an address made only of spaces gives 0.
        if (!PhoneUtil.isEmpty(address))
        {
            address = address.trim();
            if (!PhoneUtil.isEmpty(address))
            {
                char[] ach = address.toCharArray();
                int cch = address.length();

                // Groups are prefixed with '!' or '#'
                if (('!' == ach[0]) || ('#' == ach[0]))
                {
                    // A lone "!" or "#" is too short to be a group and gives 0.
                    if (cch >= 2)
                    {
                        type = 7;
                    }
                }
                // No prefix, so must be a username, email or phone number
                else
                {
                    // a leading @ is a twitter name; an @ followed later by a . is an email address
                    int iAt = address.indexOf('@', 0);
                    if (0 == iAt)
                    {
                        type = 4;
                    }
                    else
                    {
                        int iDot = address.lastIndexOf('.');
                        if ((iAt > 0) && (iDot > (iAt + 1)) && ((iDot + 1) < cch))
                        {
                            type = 2;
                        }
                        else
                        {
                            // Three digits in a row make a phone number, with '.', '-', ' ', '('
                            // and ')' skipped between them. For example, "(55) 5" reaches three
                            // digits and gives 3. "a1b2c3" resets the count at each letter and
                            // stays 0.
                            int digitCount = 0;
                            for (int i=0; i < cch; i++)
                            {
                                char ch = ach[i];
                                if ((ch >= '0') && (ch <= '9'))
                                {
                                    digitCount++;
                                    if (digitCount >= 3)
                                    {
                                        type = 3;
                                        break;
                                    }
                                }
                                else if (('.' == ch) || ('-' == ch) || (' ' == ch) || ('(' == ch) || (')' == ch))
                                {
                                    // these characters are okay to ignore
                                }
                                else
                                {
                                    digitCount = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        return type;
    }

    @Override
    public Object clone()
    {
        // Returns getCopy, so the clone carries only type, name and address.
        return getCopy();
    }

    private String m_name;
    private String m_address;
    private String m_brand;
    private int m_type;
    private boolean m_visible;
    private int m_state;
    private String m_code;
    private String m_url;
    private String m_error;
    private String m_text;
    private long m_createdTime;
    private long m_lastViewTime;
    private int m_viewers;

    /**
     * Set by setNote and returned by getTitle.
     */
    private String m_tag;
    private String m_message;
    /**
     * Set by setSession. Only finish uses it, to report the final state.
     */
    private Session m_session;
    /**
     * Set by setHandler and returned by getPayload.
     */
    private Contact m_handler;
}
