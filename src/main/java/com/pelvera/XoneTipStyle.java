package com.pelvera;

import android.graphics.Color;

/**
 * This class is immutable which allows it to be shared among multiple objects
 * (such as the global style and an activity-specific style)
 * All fields are final because this class is immutable
 *
 */
public final class XoneTipStyle {
    /**
     * Values accepted for animationStyle. setAnimationStyle stores any int without checking it
     * against these.
     */
    public static final int ANIMATION_STYLE_SLIDE = 0;
    public static final int ANIMATION_STYLE_FADE = 1;

    final int backgroundColor;
    final int closeButtonLength;
    final int animationStyle;
    final String promptFontName;
    final int promptFontNameResId;
    final float promptTextSize;
    final String locationNameFontName;
    final int locationNameFontNameResId;
    final float locationNameTextSize;
    final float locationNameMinTextSize;
    final int promptColor;
    final int locationNameColor;
    final int closeButtonColor;
    final boolean showFromBottom;
    final int offset;
    final boolean ignoreActionBar;

    /**
     * Copies every builder field, so later changes to the builder do not affect a style already
     * built.
     */
    XoneTipStyle(Builder builder) {
        backgroundColor = builder.backgroundColor;
        closeButtonLength = builder.closeButtonLength;
        animationStyle = builder.animationStyle;
        promptFontName = builder.promptFontName;
        promptFontNameResId = builder.promptFontNameResId;
        promptTextSize = builder.promptTextSize;
        locationNameFontName = builder.locationNameFontName;
        locationNameFontNameResId = builder.locationNameFontNameResId;
        locationNameTextSize = builder.locationNameTextSize;
        locationNameMinTextSize = builder.locationNameMinTextSize;
        promptColor = builder.promptColor;
        locationNameColor = builder.locationNameColor;
        closeButtonColor = builder.closeButtonColor;
        showFromBottom = builder.showFromBottom;
        offset = builder.offset;
        ignoreActionBar = builder.ignoreActionBar;
    }
    
    /**
     * Use this to create an instance of Builder if you want to set any
     * custom styles
     * @return An instance of Builder
     */
    public static Builder newBuilder() {
        return new Builder();
    }
    
    /**
     * Returns a new builder holding every field of this style, so a changed copy can be derived
     * while this instance stays as it is. AutoTipper uses this to layer per-activity annotations
     * over the global style.
     */
    public final Builder toBuilder() {
        Builder builder = new Builder();
        builder.animationStyle = animationStyle;
        builder.backgroundColor = backgroundColor;
        builder.closeButtonLength = closeButtonLength;
        builder.closeButtonColor = closeButtonColor;
        builder.promptColor = promptColor;
        builder.promptFontName = promptFontName;
        builder.promptFontNameResId = promptFontNameResId;
        builder.promptTextSize = promptTextSize;
        builder.locationNameColor = locationNameColor;
        builder.locationNameFontName = locationNameFontName;
        builder.locationNameFontNameResId = locationNameFontNameResId;
        builder.locationNameTextSize = locationNameTextSize;
        builder.locationNameMinTextSize = locationNameMinTextSize;
        builder.showFromBottom = showFromBottom;
        builder.offset = offset;
        builder.ignoreActionBar = ignoreActionBar;
        return builder;
    }

    /**
     * This class lets you set a variety of style settings for a XoneTip
     */
    public static class Builder {
        /**
         * The default background is black with alpha 210 out of 255, so it is mostly opaque.
         */
        int backgroundColor = Color.argb(210, 0, 0, 0);
        int closeButtonLength = 40;
        int animationStyle = XoneTipStyle.ANIMATION_STYLE_SLIDE;
        String promptFontName;
        /**
         * 0 means no font resource id has been set.
         */
        int promptFontNameResId = 0;
        float promptTextSize = 16.0f;
        String locationNameFontName;
        int locationNameFontNameResId = 0;
        float locationNameTextSize = 26.0f;
        int promptColor = Color.WHITE;
        int locationNameColor = 0xff33b5e5; // default to a light blue
        int closeButtonColor = Color.WHITE;
        boolean showFromBottom = false;
        int offset = 0;
        /**
         * Left at the Java default, false, so the tip is offset by the action bar unless this is
         * set.
         */
        boolean ignoreActionBar;
        
        /**
         * The minimum size the location name can get adjusted to, built in
         * case the name is really long and we have to make the font size smaller.
         */
        public float locationNameMinTextSize = 16.0f;

        /**
         * Don't try to use this constructor, you almost certainly want to do
         * XoneTipStyle.newBuilder();
         */
        Builder() {
        }
        
        /**
         * Customize the background color.
         */
        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setCloseButtonLength(int length) {
            this.closeButtonLength = length;
            return this;
        }

        /**
         * Sets the animation style for the tip.
         * 
         * @param animationStyle Either ANIMATION_STYLE_FADE or ANIMATION_STYLE_SLIDE
         */
        public Builder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }

        /**
         * Set the font used for the prompt text by name
         */
        public Builder setPromptFontName(String promptFontName) {
            this.promptFontName = promptFontName;
            return this;
        }

        /**
         * Set the font used for the prompt text by resource id
         */
        public Builder setPromptFontNameResId(int promptFontNameResId) {
            this.promptFontNameResId = promptFontNameResId;
            return this;
        }


        /**
         * Set the font used for location name text by name
         */
        public Builder setLocationNameFontName(String locationNameFontName) {
            this.locationNameFontName = locationNameFontName;
            return this;
        }

        /**
         * Set the font used for location name text by resource id
         */
        public Builder setLocationNameFontNameResId(int locationNameFontNameResId) {
            this.locationNameFontNameResId = locationNameFontNameResId;
            return this;
        }

        /**
         * Customize the prompt font color.
         */
        public Builder setPromptColor(int promptColor) {
            this.promptColor = promptColor;
            return this;
        }

        /**
         * Customize the prompt text size.
         */
        public Builder setPromptTextSize(float promptTextSize) {
            this.promptTextSize = promptTextSize;
            return this;
        }

        /**
         * Customize the location name font color.
         */
        public Builder setLocationNameColor(int locationNameColor) {
            this.locationNameColor = locationNameColor;
            return this;
        }

        /**
         * Customize the location name text size.
         */
        public Builder setLocationNameTextSize(float locationNameTextSize) {
            this.locationNameTextSize = locationNameTextSize;
            return this;
        }

        /**
         * The minimum size the location name can get adjusted to, built in case the
         * name is really long and we have to make the font size smaller. The min size
         * must be > 0.
         */
        public Builder setLocationNameMinTextSize(float locationNameMinTextSize) {
            // Rejects zero and negative sizes. NaN passes this check, because every comparison
            // with NaN is false.
            if (locationNameMinTextSize <= 0f) {
                throw new IllegalArgumentException("locationNameMinTextSize must be > 0");
            }
            this.locationNameMinTextSize = locationNameMinTextSize;
            return this;
        }
        
        /**
         * Customize the close button color
         */
        public Builder setCloseButtonColor(int closeButtonColor) {
            this.closeButtonColor = closeButtonColor;
            return this;
        }

        /**
         * Show the tip along the bottom of the activity when true, otherwise displays along the top.
         */
        public Builder setShowFromBottom(boolean showFromBottom) {
            this.showFromBottom = showFromBottom;
            return this;
        }

        /**
         * Offsets the tip down from the top of the activity (if ShowFromBottom == false), or up from
         * the bottom of the activity (if showFromBottom == true). If not set, will place
         * tip at top of activity (or bottom if showFromBottom == true)
         */
        public Builder setOffset(int offset) {
            // The sign of the offset is not checked. 0 places the tip flush with the chosen edge.
            this.offset = offset;
            return this;
        }
        
        /**
         * Set this to true if you want the Xone Tip to not be offset by the Android action bar.
         */
        public Builder setIgnoreActionBar(boolean ignoreActionBar) {
            this.ignoreActionBar = ignoreActionBar;
            return this;
        }
        
        /**
         * Build a XoneTipStyle from the settings of this builder
         */
        public XoneTipStyle build() {
            // Each call creates a new immutable instance, so one builder can produce several
            // styles.
            return new XoneTipStyle(this);
        }
    }
}
