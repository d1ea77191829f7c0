package com.briroto.android.net;

import com.briroto.android.hal.LayerSource;
import com.briroto.android.hal.SourceListener;

/**
 * Starts a sync only once every provider reports a non-null point list, so a partial set of
 * sources never reaches the merge.
 */
class ProviderListener implements SourceListener
{
    public ProviderListener(ServiceManager manager)
    {
        // Remember
        m_manager = manager;
    }
    
    //  SourceListener Implementation
    @Override
    public void onSourceChanged(LayerSource source)
    {
        // Make sure all layer sources have points
        boolean isComplete = true;

        int providerCount = m_manager.m_providers.length();
        for (int ii=0; ii<providerCount; ++ii)
        {
            LayerSource layerSource = m_manager.m_providers.at(ii);
            if (layerSource.getPoints() == null)
            {
                isComplete = false;
            }
        }

        if (isComplete)
        {
            // Sync raw list of data to entries
            m_manager.scheduleSync();
        }
    }
    
    //  Members
    private ServiceManager m_manager;
}
