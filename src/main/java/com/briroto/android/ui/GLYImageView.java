/*
 * ImageView bound to an ImageResource. setImageSource registers the view as the resource's
 * listener and shows the failed, default or loaded image that fits the resource's state, and
 * onEvent does this again when the resource reports a change. The default and failed bitmaps are
 * kept across swaps and detaches. Dropping a source always removes the listener first and then
 * calls releaseSource, which subclasses may override.
 */
package com.briroto.android.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.ImageResource;

public class GLYImageView extends ImageView implements EventListener 
{
	private BitmapDrawable defaultImage;
	private BitmapDrawable failedImage;
	private ImageResource imageSource;
	
	public GLYImageView(Context context) {
		super(context);
	}

	public GLYImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GLYImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRawImage(BitmapDrawable image)
	{
		// A null image leaves the current drawable in place, so an unset default or failed image
		// never blanks the view.
		if (image != null)
		{
			setImageDrawable(image);
		}
	}
	
	protected void showFailedImage()
	{
		setRawImage(failedImage);
	}

	protected void showLoadingImage()
	{
		// do nothing
	}
	
	protected void updateImage()
	{
		if (imageSource == null)
		{
			setRawImage(defaultImage);
		}
		else
		{
			// The source's drawable must be an AvatarDrawable, or this cast throws.
			AvatarDrawable avatarDrawable = (AvatarDrawable)imageSource.getDrawable();
			if (avatarDrawable == null)
			{
				// With nothing ready yet, whatever is showing stays, and the default is used only
				// when the view is empty.
				if (getDrawable() == null)
				{
					setRawImage(defaultImage);
				}
			}
			else
			{
				BitmapDrawable bitmapDrawable = avatarDrawable.getBitmapDrawable();
				if (bitmapDrawable == null)
				{
					if (getDrawable() == null)
					{
						setRawImage(defaultImage);
					}
				}
				else
				{
					setImageDrawable(bitmapDrawable);
				}
			}
		}
	}

	protected void releaseSource(ImageResource imageResource)
	{
		imageResource.isLoaded();
	}
	
	public void setImageSource(ImageResource imageResource)
	{
		// Passing the current source again does nothing, so repeated binds don't register the
		// listener twice.
		if (imageResource != imageSource)
		{
			if (imageSource != null)
			{
				imageSource.removeListener(this);
				releaseSource(imageSource);
			}
			
			if (imageResource == null)
			{
				setRawImage(defaultImage);
				imageSource = null;
			}
			else
			{
				imageSource = imageResource;
				imageSource.addListener(this);
				
				// 3 = failed, 1 = loading, 0 = not loaded yet
				int state = imageSource.getState();
				if (3 == state)
				{
					showFailedImage();
				}
				else if (1 == state)
				{
					updateImage();
					showLoadingImage();
				}
				else if (0 == state)
				{
					// Shows the default or previous image first, then starts loading.
					updateImage();
					imageSource.load();
				}
				else
				{
					updateImage();
				}
			}
		}
	}
	
	public ImageResource getImageSource()
	{
		return imageSource;
	}
	
	public void setDefault(BitmapDrawable bitmap)
	{
		// Compares references, so the swap happens only if the view now shows the old default;
		// before any image is set both are null, so the first setDefault shows the bitmap at once.
		boolean imageChanged = getDrawable() == defaultImage;
		defaultImage = bitmap;
		
		// rebind - will take new image into account
		if (imageChanged)
		{
			setImageDrawable(defaultImage);
		}
	}
	
	public void setFailed(BitmapDrawable bitmap)
	{
		boolean imageChanged = getDrawable() == failedImage;
		failedImage = bitmap;
		
		// rebind - will take new image into account
		if (imageChanged)
		{
			setImageDrawable(failedImage);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// Once the source is dropped, setImageSource must be called again after reattaching for
		// the view to follow the resource.
		if (imageSource != null)
		{
			imageSource.removeListener(this);
			releaseSource(imageSource);
			imageSource = null;
		}
		
		// don't clean up images so we can start back up quickly
		super.onDetachedFromWindow();
	}

	@Override
	public void onEvent(BrirotoClient briroto, int evtType, int whats, Object extra) 
	{
		if (7 == evtType)
		{
			if ((whats & 1) != 0)
			{
				if (imageSource == null)
				{
					// weird case, but just in case...
					updateImage();
				}
				else
				{
					int state = imageSource.getState();
					if (3 == state)
					{
						showFailedImage();
					}
					else if (1 == state)
					{
						showLoadingImage();
					}
					else if (0 != state || !imageSource.load())
					{
						// Reached for any state other than 1 or 3, except state 0 when load
						// returns true; for state 0, load runs first.
						updateImage();
					}
				}
			}
		}
	}
}
