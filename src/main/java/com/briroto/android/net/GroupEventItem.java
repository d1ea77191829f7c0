package com.briroto.android.net;

/**
 * Concrete group event as stored in an events list.
 * 
 */
public class GroupEventItem extends GroupEvent {

}
