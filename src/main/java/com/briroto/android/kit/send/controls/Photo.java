package com.briroto.android.kit.send.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.ImageResource;
import com.briroto.android.api.Member;
import com.briroto.android.api.R;
import com.briroto.android.controls.BusyImage;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.kit.send.SendController;
import com.briroto.android.kit.send.SendUtils;
import com.briroto.android.kit.send.avatar.AvatarProgressSource;
import com.briroto.android.kit.send.avatar.ListenerEventConstants;
import com.briroto.android.kit.send.avatar.ListenerEventNames;
import com.briroto.android.net.Destination;
import com.briroto.android.net.Contact;
import com.briroto.android.net.Logger;
import com.briroto.android.ui.GLYImageView;

/**
 * Avatar photo with overlay for text. Either Contact or Member can be used as content source.
 * Use releaseBinding() to release these bindings. Use clear() to release binding and reset image resource to null,
 * or see other setImage and setAvatar.
 */
public class Photo extends FrameLayout
    implements EventListener
{
    /**
     * Briroto image view.
     */
    private GLYImageView imageView;

    /**
     * Briroto photo label.
     */
    private TextView labelView;

    /**
     * Image busy state animation.
     */
    private BusyImage busyView;

    /**
     * Fields from here to labelShadowDy hold the defaults set in the constructor, then any values
     * from the BrirotoPhoto style.
     */
    private int imagePadding;
    private int labelBackgroundRes;
    private int labelTextColor;
    private float labelTextSize;
    private int labelTextStyle;
    private int labelShadowColor;
    private float labelShadowRadius;
    private float labelShadowDx;
    private float labelShadowDy;

    /**
     * Avatar object, recipient
     */
    private Contact avatar;

    /**
     * Progress object, self
     */
    private Member progress;

    public Photo(Context context)
    {
        this(context, null);
    }

    public Photo(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.brirotoPhotoStyle);
    }

    public Photo(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        imageView = null;
        labelView = null;
        busyView = null;
        imagePadding = 0;
        labelBackgroundRes = 0;
        labelTextColor = Color.WHITE;
        // Default label text size of 10.5 dp, converted to pixels.
        labelTextSize = SendController.getInstance(null).dpToPx(10.5f);
        labelTextStyle = Typeface.BOLD;
        labelShadowColor = Color.argb(128, 0x00, 0x00, 0x00);
        labelShadowRadius = 1.0f;
        labelShadowDx = 0.0f;
        labelShadowDy = 1.0f;

        avatar = null;
        progress = null;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BrirotoPhoto, defStyleAttr, 0);
        // The numbers are indexes into the BrirotoPhoto styleable; each one must match the order
        // of its attributes.
        int imageSource = a.getResourceId(4, 0);
        String text = a.getString(5);
        imagePadding = a.getDimensionPixelSize(10, imagePadding);
        labelBackgroundRes = a.getResourceId(0, labelBackgroundRes);
        labelTextColor = a.getColor(3, labelTextColor);
        labelTextSize = a.getDimension(1, labelTextSize);
        labelTextStyle = a.getInteger(2, labelTextStyle);
        labelShadowColor = a.getColor(6, labelShadowColor);
        labelShadowRadius = a.getFloat(9, labelShadowRadius);
        labelShadowDx = a.getFloat(7, labelShadowDx);
        labelShadowDy = a.getFloat(8, labelShadowDy);
        // Recycled once every attribute has been read; the TypedArray is not used after this.
        a.recycle();

        imageView = new GLYImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (0x0 != imageSource)
        {
            imageView.setImageResource(imageSource);
        }

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.FILL;
        // The image is inset by imagePadding on every side; the label's bottom margin uses the
        // same value.
        layoutParams.setMargins(imagePadding, imagePadding, imagePadding, imagePadding);
        imageView.setDefault(PhoneUtil.cast(getResources().getDrawable(R.drawable.briroto_avatar_placeholder), BitmapDrawable.class));
        addView(imageView, layoutParams);

        setText(text);
    }

    /**
     * Detaching releases the bindings, including the image worker listener for the self member, so
     * this view is no longer notified.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        // Release the Contact and Member bindings and reset the image.
        clear();
    }

    public GLYImageView getImageView()
    {
        return imageView;
    }

    /**
     * De-bind Contact and Member data which hold Briroto image resource.
     */
    public void releaseBinding()
    {
        // The image source is cleared only if something was bound.
        if ((progress != null) || (avatar != null))
        {
            if (progress != null)
            {
                // Remove image load listener.
                if (progress.isMe())
                {
                    AvatarProgressSource imageWorker = SendController.getInstance(null).getImageWorker();
                    // Must mirror the addListener in setProgress, which also applies only to the
                    // self member.
                    if (imageWorker != null) imageWorker.removeListener(this);
                }
                progress = null;
            }
            avatar = null;
            imageView.setImageSource(null);
        }
    }

    /**
     * Release binding and reset GLYImageView resource to null.
     */
    public void clear()
    {
        setBusy(false);
        releaseBinding();
        imageView.setImageDrawable(null);
    }

    /**
     * De-bind Contact and Member data which hold GLYImage resource, and set directly Bitmap image resource.
     */
    public void setImage(final int databaseId)
    {
        setBusy(false);
        releaseBinding();
        imageView.setImageResource(databaseId);
    }

    /**
     * De-bind Contact and Member data which hold GLYImage resource, and set directly Bitmap image resource.
     */
    public void setImage(final Drawable drawable)
    {
        setBusy(false);
        releaseBinding();
        imageView.setImageDrawable(drawable);
    }

    /**
     * Set Contact as avatar photo source
     */
    public void setAvatar(Contact avatar)
    {
        if (avatar != this.avatar)
        {
            // Clearing first drops any earlier Contact or Member binding and the busy overlay, so
            // only one source is bound at a time.
            clear();
            this.avatar = avatar;
            if (this.avatar != null)
            {
                if (this.avatar.getOwner() != null)
                {
                    Destination destination = (Destination) avatar.getOwner();
                    destination.setListener(SendController.getInstance(null).getSession().getCache());
                    // The destination gets the shared image cache before it loads.
                    destination.load();

                    imageView.setImageSource(this.avatar.getOwner());
                }
                else
                {
                    imageView.setImageResource(R.drawable.briroto_avatar_placeholder);
                }
            }
        }
    }

    /**
     * Set Member as avatar photo source.
     */
    public void setProgress(Member progress)
    {
        // Setting the same member again does nothing, so the listener is not added twice.
        if (progress != this.progress)
        {
            clear();
            this.progress = progress;
            if (this.progress != null)
            {
                ImageResource imageResource = this.progress.getImage();

                // Set default image.
                if ((imageResource == null) || (2 != imageResource.getState()))
                {
                    imageView.setImageResource(R.drawable.briroto_avatar_placeholder);
                }

                // Show the member's avatar image.
                imageView.setImageSource(imageResource);

                // Only the self member's avatar tracks the upload progress.
                if (this.progress.isMe())
                {
                    // Add image load listener
                    AvatarProgressSource imageWorker = SendController.getInstance(null).getImageWorker();
                    // Sets the busy overlay from the current progress right away, because the
                    // listener only hears later changes.
                    boolean busyState = (imageWorker != null) ? imageWorker.isBusy() : false;
                    setBusy(busyState);
                    if (imageWorker != null) imageWorker.addListener(this);
                }
            }
        }
    }

    /**
     * Set visibility of label text.
     */
    public void setTextVisibility(int visibility)
    {
        if (labelView != null)
        {
            SendUtils.setVisibilityIfChanged(labelView, visibility);
        }
    }

    /**
     * Show overlay text label.
     */
    public void setText(final int stringId)
    {
        setText(getResources().getString(stringId));
    }

    /**
     * Show overlay text label.
     */
    public void setText(String text)
    {
        // Empty text hides the label but keeps the view so it can be reused later.
        if (PhoneUtil.isEmpty(text))
        {
            // Hide text view.
            if (labelView != null)
            {
                SendUtils.setTextIfChanged(labelView, "");
                SendUtils.setVisibilityIfChanged(labelView, View.GONE);
            }
        }
        else
        {
            // Add text view
            if (labelView == null)
            {
                final int verticalPadding = SendController.getInstance(null).dpToPx(2);
                final int horizontalPadding = SendController.getInstance(null).dpToPx(3);
                final int spaceMargin = SendController.getInstance(null).dpToPx(5);
                final int wordMargin = SendController.getInstance(null).dpToPx(4);

                labelView = new TextView(getContext());
                // Padding: 4 dp on the left, 3 dp on the right, 2 dp at the bottom, none on top.
                labelView.setPadding(wordMargin, 0 , horizontalPadding, verticalPadding);
                labelView.setBackgroundResource(labelBackgroundRes);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
                SendController.getInstance(null).setTypefaceStyle(labelView, labelTextStyle);
                labelView.setTextColor(labelTextColor);
                labelView.setShadowLayer(labelShadowRadius, labelShadowDx, labelShadowDy, labelShadowColor);

                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                // The label sits imagePadding + 5 dp above the bottom edge, which keeps it inside
                // the inset image.
                layoutParams.setMargins(0, 0, 0, imagePadding + spaceMargin);
                addView(labelView, layoutParams);
            }
            else
            {
                SendUtils.setVisibilityIfChanged(labelView, View.VISIBLE);
            }

            SendUtils.setTextIfChanged(labelView, text);
        }
    }

    /**
     * Show/Dismiss busy image state on this component
     */
    public void setBusy(boolean busy)
    {
        // Repeated calls with the same value do nothing, so there is never more than one busy
        // view.
        if (busy && (busyView == null))
        {
            busyView = new BusyImage(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            busyView.setBusy();
            addView(busyView, layoutParams);
        }
        else if (!busy && (busyView != null))
        {
            busyView.clearAnimation();
            removeView(busyView);
            busyView = null;
            invalidate();
        }
    }

    /**
     * Updates the busy state when the avatar progress changes.
     *
     * @param source Object the event originated from
     * @param type Type of message
     * @param flags Bitmask of changed fields
     * @param extra Related object, if any
     */
    @Override
    public void onEvent(BrirotoClient source, int type, int flags, Object extra)
    {
        Logger.log(1, "Photo.eventsOccurred - " + ListenerEventNames.describeEvents(source, type, flags, extra));

        // Re-reads the busy state on every avatar event instead of using the event data.
        if (ListenerEventConstants.AVATAR_LISTENER == type)
        {
            AvatarProgressSource imageWorker = SendController.getInstance(null).getImageWorker();
            if ((imageWorker != null) && imageWorker.isBusy())
            {
                setBusy(true);
            }
            else
            {
                setBusy(false);
            }
        }
    }
}
