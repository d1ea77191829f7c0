/*
 * Event type codes and mask bits for the Facebook, Twitter and avatar listeners. AvatarProgress
 * sends AVATAR_LISTENER with AVATAR_STATE_CHANGED_BIT, Photo reacts to that type, and
 * ListenerEventNames turns the bits back into names for logging.
 */
package com.briroto.android.kit.send.avatar;

import com.briroto.android.api.BrirotoStatus;

public class ListenerEventConstants extends BrirotoStatus
{
    /**
     * Facebook listener bits.
     */
    public static final int FACEBOOK_LOGIN_SUCCEEDED_BIT                  = 1;
    /**
     * Within one listener each bit is a distinct power of two, so several events can arrive in one
     * mask. For example, 1 | 16 = 17 carries login succeeded plus self picture changed.
     */
    public static final int FACEBOOK_LOGIN_FAILED_BIT                     = 2;
    public static final int FACEBOOK_LOGGED_OUT_BIT                       = 4;
    public static final int FACEBOOK_SELF_NAME_CHANGED_BIT                = 8;
    public static final int FACEBOOK_SELF_PICTURE_CHANGED_BIT             = 16;
    public static final int FACEBOOK_SELF_UPDATED_BIT                     = 32;
    public static final int FACEBOOK_FRIENDS_UPDATED_BIT                  = 64;
    public static final int FACEBOOK_FRIEND_LISTS_UPDATED_BIT             = 128;
    public static final int FACEBOOK_FRIEND_LISTS_MEMBERS_UPDATED_BIT     = 256;
    public static final int FACEBOOK_EVENTS_UPDATED_BIT                   = 512;
    public static final int FACEBOOK_EVENTS_INVITED_UPDATED_BIT           = 1024;
    public static final int FACEBOOK_GROUPS_UPDATED_BIT                   = 2048;
    public static final int FACEBOOK_GROUPS_MEMBERS_UPDATED_BIT           = 4096;
    /**
     * ListenerEventNames gives no name for this bit, so it stays set in the mask that is passed on
     * to the base describer.
     */
    public static final int SPARE_8192_BIT                                = 8192;

    /**
     * Avatar listener bit.
     */
    public static final int AVATAR_STATE_CHANGED_BIT     = 1;


    /**
     * Facebook listening for all Facebook events.
     */
    public static final int FACEBOOK_LISTENER            = 131073;
    /**
     * Twitter listening for all Twitter events.
     */
    public static final int TWITTER_LISTENER             = 131074;
    /**
     * Avatar listening for all local avatar progress events.
     */
    public static final int AVATAR_LISTENER               = 131075;

    /**
     * Twitter listener bits.
     */
    public static final int TWITTER_LOGIN_SUCCEEDED_BIT =       1;
    /**
     * These reuse the Facebook values, and the avatar bit is also 1, so a mask can only be read
     * together with its event type.
     */
    public static final int TWITTER_LOGIN_FAILED_BIT =          2;
    public static final int TWITTER_LOGGED_OUT_BIT =            4;
    public static final int TWITTER_SELF_NAME_CHANGED_BIT =     8;
    public static final int TWITTER_SELF_PICTURE_CHANGED_BIT =  16;
    public static final int TWITTER_SELF_UPDATED_BIT =          32;
}
