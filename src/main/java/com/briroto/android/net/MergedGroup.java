package com.briroto.android.net;

import com.briroto.android.hal.VectorArray;

/**
 * Combines several groups' addresses while taking identity fields from the first group.
 */
class MergedGroup extends GroupBase
{
    public MergedGroup(Contact group)
    {
        primary = group;
        merge(group);
    }

    public MergedGroup(Contact group1, Contact group2)
    {
        primary = group1;
        merge(group1);
        merge(group2);
    }

    public void merge(Contact group)
    {
        // The first group offering an owner image wins; later ones never replace it.
        if ((null == owner) && (null != group.getOwner()))
        {
            owner = group.getOwner();
        }
        items.ensureCapacity(items.length() + group.getItems().length());
        // Deduplication by type and normalized address only matters once items exist; the first
        // merge copies everything.
        if (items.length() > 0)
        {
            boolean bNeedRead = false;
            int nSrcLength = group.getItems().length();
            for (int i = 0; i < nSrcLength; ++i)
            {
                AddressInfo srcAddr = group.getItems().at(i);
                boolean bFound = false;
                int nDstLength = items.length();
                for (int j = 0; j < nDstLength; ++j)
                {
                    AddressInfo dstAddr = items.at(j);
                    // Normalized addresses must be non-null here or equals throws.
                    if ((srcAddr.getType() == dstAddr.getType()) &&
                        (srcAddr.getNormalizedAddress().equals(dstAddr.getNormalizedAddress())))
                    {
                        bFound = true;
                        break;
                    }
                }
                if (!bFound)
                {
                    items.addElement(srcAddr);
                    bNeedRead = true;
                }
            }
            if (bNeedRead)
            {
                // Re-sorts only when something new was appended.
                markRead();
            }
        }
        else
        {
            int nLength = group.getItems().length();
            for (int i = 0; i < nLength; ++i)
            {
                AddressInfo addressInfo = group.getItems().at(i);
                items.addElement(addressInfo);
            }
        }
        sourceGroups.addElement(group);
    }

    @Override
    public long getId()
    {
        return primary.getId();
    }

    @Override
    public String getDescription()
    {
        return primary.getDescription();
    }

    @Override
    public String getColor()
    {
        return primary.getColor();
    }

    @Override
    public String getIconUrl()
    {
        return primary.getIconUrl();
    }

    @Override
    public String getCreatedAt()
    {
        return primary.getCreatedAt();
    }

    @Override
    public String getName()
    {
        return primary.getName();
    }

    @Override
    public String getUpdatedAt()
    {
        return primary.getUpdatedAt();
    }

    @Override
    public String getOwnerName()
    {
        return primary.getOwnerName();
    }

    @Override
    public String getOwnerId()
    {
        return primary.getOwnerId();
    }

    /**
     * Ignored because items are built only through merge.
     */
    @Override
    public void addItem(AddressInfo addressInfo)
    {
        //  Ignore for merged group.
    }

    @Override
    public void markUnread()
    {
        //  Ignore for merged group.
    }

    private Contact primary;
    private VectorArray<Contact> sourceGroups = new VectorArray<Contact>();
}
