/*
 * Contract for a notifier: attach binds it to a service and client before use, and release undoes
 * that.
 */
package com.briroto.android.ui;

import android.app.Service;

import com.briroto.android.api.BrirotoClient;

public interface NotificationController
{
	public void attach(Service service, BrirotoClient briroto);
	public void release();
}
