/*
 * Platform image holding raw pixels, which are set together with a scale and an alpha flag, with
 * load, mutability and recycle controls.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GDrawable;

/**
 * <code>ImageData</code> defines an interface to platform-specific images.
 */
public interface ImageData extends GDrawable
{
    public void setPixels(byte [] pixels, int scale, boolean hasAlpha);

    public byte [] getPixels();

    public int getLength();

    public boolean setMutable(boolean value);

    public boolean isLoaded();

    public void recycle();
}
