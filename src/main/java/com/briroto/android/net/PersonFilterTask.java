package com.briroto.android.net;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;

class PersonFilterTask extends BaseTask
{
    public PersonFilterTask(Session session, GroupListRequest request,
        VectorArray<Contact> groups, String query, int mask)
    {
        this.session = session;
        this.request = request;
        this.groups = groups;
        this.query = query;
        typeMask = mask;

        // Capacity hint only; the filter may add more than PAGE_SIZE records.
        results = new VectorArray<Contact>(PAGE_SIZE);
    }

    @Override
    public void complete()
    {
        applyFilter();
    }

    //================================================================================
    // BaseTask methods
    //================================================================================

    @Override
    public void begin()
    {
        // The page and event are published before filtering runs; resultCount is PAGE_SIZE, not
        // the number of matches.
        request.loadPage(results, PAGE_SIZE);
        request.onEvent(session, 65539, 1, request);
    }

    @Override
    public boolean isDone()
    {
        return true;
    }

    //================================================================================
    // Other methods
    //================================================================================

    private void applyFilter()
    {
        GArray<String> words = null;
        int wordCount = 0;
        String strippedQuery = null;
        String searchTerm = null;
        String emailQuery = null;
        String normQuery = null;
        String phoneQuery = null;
        if (!PhoneUtil.isEmpty(query))
        {
            // Trimming first means a whitespace-only query is treated as no query.
            query = query.trim();
        }
        if (!PhoneUtil.isEmpty(query))
        {
            searchTerm = GroupBase.normalizeKey(query);
            if (!PhoneUtil.isEmpty(searchTerm))
            {
                words = PhoneUtil.split(searchTerm, " ");
                wordCount = words.length();
            }
            emailQuery = EmailAddress.normalizeEmail(query);
            // Phone matching strips dashes, dots, spaces and parentheses, e.g. "(555) 123-4567"
            // becomes "5551234567".
            strippedQuery = query.replace("-", "");
            strippedQuery = strippedQuery.replace(".", "");
            strippedQuery = strippedQuery.replace(" ", "");
            strippedQuery = strippedQuery.replace("(", "");
            strippedQuery = strippedQuery.replace(")", "");
            phoneQuery = strippedQuery;
            normQuery = OtherAddress.normalizeText(query);
        }
        int nSize = groups.size();
        // The loop stops early once the task is m_aborted, leaving partial results.
        for (int nPos = 0; (nPos < nSize) && (!m_aborted); ++nPos)
        {
            Contact group = groups.elementAt(nPos);
            PersonRecord match = null;
            boolean bExactMatch = false;
            // With no search term every group matches, so all addresses passing the type mask are
            // kept.
            if (null == searchTerm)
            {
                bExactMatch = true;
            }
            else
            {
                String normColor = group.getColor();
                String normIcon = group.getCreatedAt();
                String normName = group.getUpdatedAt();
                if (!PhoneUtil.isEmpty(normColor))
                {
                    bExactMatch = normColor.startsWith(searchTerm);
                }
                if ((!bExactMatch) && (!PhoneUtil.isEmpty(normIcon)))
                {
                    bExactMatch = normIcon.startsWith(searchTerm);
                }
                if ((!bExactMatch) && (!PhoneUtil.isEmpty(normName)))
                {
                    bExactMatch = normName.startsWith(searchTerm);
                }
                if (!bExactMatch)
                {
                    String ownerId = group.getOwnerId();
                    if (!PhoneUtil.isEmpty(ownerId))
                    {
                        bExactMatch = ownerId.startsWith(searchTerm);
                    }
                }
                // Multi-word queries need every word to prefix one of the first two normalized
                // keys.
                if ((!bExactMatch) && (wordCount > 1))
                {
                    //  "John Doe" => searches for "john" and "doe"
                    bExactMatch = true;
                    for (int i = 0; i < wordCount; ++i)
                    {
                        String word = words.at(i);
                        boolean bFound = false;
                        if (!PhoneUtil.isEmpty(normColor))
                        {
                            bFound = normColor.startsWith(word);
                        }
                        if ((!bFound) && (!PhoneUtil.isEmpty(normIcon)))
                        {
                            bFound = normIcon.startsWith(word);
                        }
                        if (!bFound)
                        {
                            bExactMatch = false;
                            break;
                        }
                    }
                }
            }
            GArray<AddressInfo> items = group.getItems();
            int nCount = items.length();
            for (int i = 0; i < nCount; ++i)
            {
                AddressInfo addressInfo = items.at(i);
                int type = addressInfo.getType();
                // Addresses whose type is outside the mask are never included, even for exact
                // matches.
                if (0 != (typeMask & type))
                {
                    boolean bFound = false;
                    if (bExactMatch)
                    {
                        bFound = true;
                    }
                    else
                    {
                        switch (type)
                        {
                            default:
                                break;
                            case 2:
                                {
                                    String value = addressInfo.getNormalizedAddress();
                                    if (!PhoneUtil.isEmpty(value))
                                    {
                                        bFound = value.startsWith(emailQuery);
                                    }
                                }
                                break;
                            case 4:
                                {
                                    String value = addressInfo.getNormalizedAddress();
                                    if (!PhoneUtil.isEmpty(value))
                                    {
                                        // Type 4 uses a substring test, unlike the prefix tests
                                        // for types 1 and 2.
                                        bFound = (-1 != value.indexOf(normQuery));
                                    }
                                }
                                break;
                            case 1:
                                {
                                    String value = addressInfo.getNormalizedAddress();
                                    if (!PhoneUtil.isEmpty(value))
                                    {
                                        bFound = value.startsWith(phoneQuery);
                                    }
                                }
                                break;
                        }
                    }
                    if (bFound)
                    {
                        // One record per group is created lazily and collects only the matching
                        // addresses.
                        if (null == match)
                        {
                            match = PersonRecord.fromGroup(group);
                            results.addElement(match);
                        }
                        match.addItem(addressInfo);
                    }
                }
            }
        }
    }

    private Session session;
    private GroupListRequest request;
    private VectorArray<Contact> groups;
    private VectorArray<Contact> results;
    private String query;
    private int typeMask;

    public static final int PAGE_SIZE = 100;
}
