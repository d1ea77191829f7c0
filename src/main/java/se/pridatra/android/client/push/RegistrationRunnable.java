/*
 * Runs the server registration request off the caller's thread and prefixes the id with the
 * platform: "abc" becomes "android:abc", or "blackberry:abc" on QNX. The true flag marks a
 * registration.
 */
package se.pridatra.android.client.push;

import se.pridatra.android.client.Application;
import se.pridatra.core.request.ServerRequest;

final class RegistrationRunnable implements Runnable {
    final String registrationId;

    RegistrationRunnable(String registrationId) {
        this.registrationId = registrationId;
    }

    /**
     * Registers device token towards server
     */
    public final void run() {
        if (Application.isQnx) {
            ServerRequest.createPushRegistration(new PushRegistrar(), "blackberry:" + registrationId, true);
        } else {
            ServerRequest.createPushRegistration(new PushRegistrar(), "android:" + registrationId, true);
        }
    }
}
