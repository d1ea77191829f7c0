package com.briroto.android.net;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.ImageResource;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;

/**
 * Base record for a person or contact; the color, createdAt, updatedAt and ownerId fields hold
 * normalized search keys in subclasses.
 */
class GroupBase implements Contact
{
    protected GroupBase()
    {
        owner = null;
        description = null;
        color = null;
        iconUrl = null;
        createdAt = null;
        name = null;
        updatedAt = null;
        ownerName = null;
        ownerId = null;
        items = new VectorArray<AddressInfo>();
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getColor()
    {
        return color;
    }

    @Override
    public String getIconUrl()
    {
        return iconUrl;
    }

    @Override
    public String getCreatedAt()
    {
        return createdAt;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getUpdatedAt()
    {
        return updatedAt;
    }

    @Override
    public String getOwnerName()
    {
        return ownerName;
    }

    @Override
    public String getOwnerId()
    {
        return ownerId;
    }

    @Override
    public GArray<AddressInfo> getItems()
    {
        return items;
    }

    @Override
    public ImageResource getOwner()
    {
        return owner;
    }

    @Override
    public void addItem(AddressInfo addressInfo)
    {
        items.addElement(addressInfo);
    }

    @Override
    public void markRead()
    {
        // Sorting is what marks the items read here; see AddressInfoOrder for the order.
        items.sort(new AddressInfoOrder());
    }

    @Override
    public void markUnread()
    {
        // Builds an avatar destination, e.g. id 42 gives "<typeName>://42/avatar".
        String url = avatarUrl(id);
        Destination destination = (Destination) BrirotoFactory.createImage((GDrawable)null);
        destination.setUrl(url);
        destination.setPriority(1);
        owner = destination;
    }

    public static String normalizeKey(String value)
    {
        String result = null;
        if (null != value)
        {
            // Trims and lowercases, e.g. " John " becomes "john"; null stays null.
            result = value.trim().toLowerCase();
        }
        return result;
    }

    public static String getTypeName()
    {
        return PhoneUtil.getLabel("person");
    }

    public static String avatarUrl(long id)
    {
        StringBuilder avatarUrl = new StringBuilder(64);
        avatarUrl.append(getTypeName());
        avatarUrl.append("://");
        avatarUrl.append(id);
        avatarUrl.append("/avatar");
        return avatarUrl.toString();
    }

    public static long extractId(InviteLink inviteLink)
    {
        long id = NO_ID;
        if (null != inviteLink)
        {
            GArray<String> aliases = inviteLink.getAliases();
            // Only the first alias is parsed; a null link or no aliases yields NO_ID.
            if ((null != aliases) && (0 != aliases.length()))
            {
                id = PhoneUtil.parseLong(aliases.at(0));
            }
        }
        return id;
    }

    protected long id;
    protected String description;
    protected String color;
    protected String iconUrl;
    protected String createdAt;
    protected String name;
    protected String updatedAt;
    protected String ownerName;
    protected String ownerId;
    protected VectorArray<AddressInfo> items;
    protected ImageResource owner;

    public static final long NO_ID = -1l;
}
