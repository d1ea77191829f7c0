package com.pelvera.internal;

import android.content.Intent;

/**
 * Handles the intents that reach {@link XoneService}: alarm wake-ups and location fixes. Register
 * with {@link XoneService#registerIntentHandler(IntentHandler)}.
 */
interface IntentHandler {
    void handleIntent(Intent intent);
}
