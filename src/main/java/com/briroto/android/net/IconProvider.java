package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;

/**
 * Class for providing icons based on symbol definitions.
 */
public interface IconProvider extends GCommon
{
    /**
     * Gets the specified symbolic icon from the provider.
     *
     * @param   symbol      Symbol to use for request.
     *
     * @return  GDrawable bitmap for the corresponding symbol, null if undefined.
     */
    GDrawable getIcon(String symbol);
}
