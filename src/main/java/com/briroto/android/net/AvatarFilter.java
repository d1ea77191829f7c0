package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.LayerSource;

/**
 * Resolves invite links of the person type to a drawable from the layer source.
 */
class AvatarFilter extends MatchFilter
{
    public AvatarFilter(LayerSource layerSource)
    {
        super();
        mLayerSource = layerSource;
        setPattern(GroupBase.getTypeName());
    }

    @Override
    public GCommon process(InviteLink inviteLink)
    {
        GDrawable drawable = null;
        // Any failure while parsing or fetching is logged and yields null instead of propagating.
        try
        {
            long id = GroupBase.extractId(inviteLink);
            if (GroupBase.NO_ID != id)
            {
                drawable = mLayerSource.getDrawable(id);
            }
        }
        catch (Exception ex)
        {
            Logger.logThrowable(ex, false);
        }
        return drawable;
    }

    private LayerSource mLayerSource;
}
