/*
 * Lists the actions a map popup click can trigger in DestinationClickListener.
 */
package se.pridatra.android.client.opengl;

enum MapAction {
	ADD_STOP, CALCULATE_ROUTE, SAVE_FAVOURITE, DELETE_FAVOURITE, SHOW_DEST_INFO, NONE;
}
