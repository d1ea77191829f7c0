package se.pridatra.android.client.activity;

/**
 * What codes of the messages the guidance renderer and its view send to GuidanceActivity's
 * uiHandler.
 */
interface GuidanceConstants {
    /** The speed and remaining distance and time to show again. */
    int SPEED_UPDATE_TICK = 1;
    /** The turns to show: obj a RoadEvent[2] of the current and the next turn. */
    int ROUTE_UPDATE_TICK = 2;
    /** The lanes to show: obj a byte[] of lane flags, null for none. */
    int LANES_UPDATE = 3;
    int DESTINATION_REACHED = 4;
    /** obj the Place passed by. */
    int VIA_POINT_MISSED = 5;
    /** obj the Place reached. */
    int VIA_POINT_REACHED = 6;
    int ADJUST_ZOOM = 7;
    int PRESS_ZOOM_IN_BUTTON = 8;
    int PRESS_ZOOM_OUT_BUTTON = 9;
}
