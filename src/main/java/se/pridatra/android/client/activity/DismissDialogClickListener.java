/*
 * Negative-button handler for the drawer's service confirmation dialog; a click only dismisses the
 * dialog.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;

final class DismissDialogClickListener implements DialogInterface.OnClickListener {
    final DrawerItemClickListener owner;

    DismissDialogClickListener(DrawerItemClickListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
