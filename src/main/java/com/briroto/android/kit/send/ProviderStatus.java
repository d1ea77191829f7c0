/*
 * Carries four GPS and network location-provider flags that stay false until a caller sets them;
 * enabled and usable are tracked separately.
 */
package com.briroto.android.kit.send;

/**
 * Class for holding status of location providers.
 */
public class ProviderStatus
{
    public boolean gpsUsable;
    public boolean networkUsable;
    public boolean gpsEnabled;
    public boolean networkEnabled;

    /**
     * Constructor.
     */
    public ProviderStatus()
    {
        gpsUsable = false;
        networkUsable = false;
        gpsEnabled = false;
        networkEnabled = false;
    }
}
