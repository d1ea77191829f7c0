package com.briroto.android.net;

import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;

/**
 * Keys, ids and links of the kit.
 *
 * A link reads scheme://server/item/item...?name=value&...: an item starting with '!' names a
 * group, any other item is an invite code; the query may carry viewer, ticket, ping and config.
 */
class CommandParser
{
    //  Keys and ids.

    /**
     * A key without surrounding white space; null for a null or blank key.
     */
    public static String normalizeKey(String key)
    {
        return PhoneUtil.isBlank(key) ? null : key.trim();
    }

    /**
     * A url without surrounding white space; null for a null or blank url.
     */
    public static String normalizeUrl(String url)
    {
        return PhoneUtil.isBlank(url) ? null : url.trim();
    }

    /**
     * The account part of a key written account@server (or the whole key without '@').
     *
     * @return  null when there is no account part
     */
    public static String parseAccountKey(String key)
    {
        if (PhoneUtil.isBlank(key))
        {
            return null;
        }
        String trimmed = key.trim();
        int at = trimmed.indexOf('@');
        String account = (at < 0) ? trimmed : trimmed.substring(0, at);
        return PhoneUtil.isEmpty(account) ? null : account;
    }

    /**
     * A group id: letters, digits, '-' and '_', after an optional '!' marker when markers are
     * accepted.
     *
     * @return  the id without the marker, or null when it is no valid group id
     */
    public static String parseGroupId(String id, boolean acceptMarker)
    {
        if (PhoneUtil.isBlank(id))
        {
            return null;
        }
        String value = id.trim();
        if (value.startsWith("!"))
        {
            if (!acceptMarker)
            {
                return null;
            }
            value = value.substring(1);
        }
        if (0 == value.length())
        {
            return null;
        }
        for (int i = 0; i < value.length(); ++i)
        {
            char c = value.charAt(i);
            if (!Character.isLetterOrDigit(c) && ('-' != c) && ('_' != c))
            {
                return null;
            }
        }
        return value;
    }

    /**
     * A group address without its '#' or '!' marker and surrounding white space, in lower case.
     *
     * @param stripMarker  whether a leading marker is removed
     * @return  null when nothing is left
     */
    public static String normalize(String address, boolean stripMarker)
    {
        if (PhoneUtil.isBlank(address))
        {
            return null;
        }
        String value = address.trim();
        if (stripMarker && (value.startsWith("#") || value.startsWith("!")))
        {
            value = value.substring(1).trim();
        }
        return (0 == value.length()) ? null : value.toLowerCase();
    }

    //  Server addresses.

    /**
     * Base of the account requests on the server: server/v2/.
     */
    public static String parseAccountId(String server)
    {
        return PhoneUtil.isBlank(server) ? null : (server.trim() + AppConstants.getApiVersionPath());
    }

    /**
     * Base of the session requests on the server: server/v2/.
     */
    public static String parseSessionId(String server)
    {
        return PhoneUtil.isBlank(server) ? null : (server.trim() + AppConstants.getApiVersionPath());
    }

    /**
     * The link that shows a ticket: https://server/code, with ?source= when a source is given.
     *
     * @return  null for a ticket without a code
     */
    public static String buildUrl(Ticket ticket, String source)
    {
        String code = ticket.getShortId();
        if (PhoneUtil.isEmpty(code))
        {
            return null;
        }
        StringBuilder url = new StringBuilder(64);
        url.append(AppConstants.getSecureScheme());
        url.append(AppConstants.getServerAddress());
        url.append('/');
        url.append(PhoneUtil.urlEncode(code));
        if (!PhoneUtil.isEmpty(source))
        {
            url.append("?source=");
            url.append(PhoneUtil.urlEncode(source));
        }
        return url.toString();
    }

    //  Links.

    /**
     * Reads a link; what it holds is then available from the getters.
     *
     * @param link        the link text
     * @param lowerCodes  whether invite codes are turned into lower case
     */
    public void parse(String link, boolean lowerCodes)
    {
        m_codes = new VectorArray<String>();
        m_groups = new VectorArray<String>();
        if (PhoneUtil.isBlank(link))
        {
            return;
        }
        String rest = link.trim();

        // Query.
        int question = rest.indexOf('?');
        if (question >= 0)
        {
            readQuery(rest.substring(question + 1));
            rest = rest.substring(0, question);
        }

        // Scheme and server.
        int scheme = rest.indexOf("://");
        if (scheme >= 0)
        {
            rest = rest.substring(scheme + 3);
            int slash = rest.indexOf('/');
            m_server = (slash < 0) ? rest : rest.substring(0, slash);
            rest = (slash < 0) ? "" : rest.substring(slash + 1);
        }

        // Items.
        VectorArray<String> items = PhoneUtil.split(rest, "/");
        int count = items.length();
        for (int i = 0; i < count; ++i)
        {
            String item = items.elementAt(i);
            if (PhoneUtil.isEmpty(item))
            {
                continue;
            }
            if (item.startsWith("!"))
            {
                String group = parseGroupId(item, true);
                if (null != group)
                {
                    m_groups.addElement(group);
                }
            }
            else
            {
                m_codes.addElement(lowerCodes ? item.toLowerCase() : item);
            }
        }
    }

    public String getServer()
    {
        return m_server;
    }

    public GArray<String> getInviteCodes()
    {
        return m_codes;
    }

    public GArray<String> getFriends()
    {
        return m_groups;
    }

    public String getViewerId()
    {
        return m_viewer;
    }

    /**
     * The ticket named by the link's ticket parameter, not yet attached to a session.
     */
    public Ticket getTicket()
    {
        if (PhoneUtil.isEmpty(m_ticketCode))
        {
            return null;
        }
        PrivateTicket ticket = new TicketImpl(false);
        ticket.setKeyAt(m_ticketCode, CodeUtil.toLong(m_ticketCode));
        return ticket;
    }

    public int getPing()
    {
        return m_ping;
    }

    public String getConfig()
    {
        return m_config;
    }

    private void readQuery(String query)
    {
        VectorArray<String> pairs = PhoneUtil.split(query, "&");
        int count = pairs.length();
        for (int i = 0; i < count; ++i)
        {
            String pair = pairs.elementAt(i);
            int equals = pair.indexOf('=');
            if (equals <= 0)
            {
                continue;
            }
            String name = pair.substring(0, equals);
            String value = pair.substring(equals + 1);
            if (name.equals("viewer"))
            {
                m_viewer = value;
            }
            else if (name.equals("ticket"))
            {
                m_ticketCode = value;
            }
            else if (name.equals("ping"))
            {
                m_ping = PhoneUtil.parseInt(value);
            }
            else if (name.equals("config"))
            {
                m_config = value;
            }
        }
    }

    private String m_server;
    private VectorArray<String> m_codes = new VectorArray<String>();
    private VectorArray<String> m_groups = new VectorArray<String>();
    private String m_viewer;
    private String m_ticketCode;
    private int m_ping;
    private String m_config;
}
