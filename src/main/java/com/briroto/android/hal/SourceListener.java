package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * The Interface SourceListener.
 */
public interface SourceListener extends GCommon
{

    /**
     * On source changed.
     *
     * @param props the source that changed
     */
    void onSourceChanged(LayerSource props);
}
