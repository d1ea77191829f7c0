/*
 * Positive-button handler for the service confirmation dialog built in DrawerItemClickListener. A
 * click activates the held service in the drawer's activity, whichever button index is passed.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;

import se.pridatra.model.ServiceInfo;

final class ConfirmActionClickListener implements DialogInterface.OnClickListener {
    final DrawerItemClickListener owner;
    final ServiceInfo service;

    ConfirmActionClickListener(DrawerItemClickListener owner, ServiceInfo service) {
        this.owner = owner;
        this.service = service;
    }

    public final void onClick(DialogInterface dialog, int which) {
        BaseActivity.activateService(owner.activity, service);
    }
}
