package com.pelvera.internal;

import org.json.JSONObject;

/**
 * The result of a mothership request, delivered through Request.
 */
public interface Mothership$MothershipCallbacks {
    public void onRequestComplete(JSONObject jsonResult) ;
    public void onRequestFailure(Exception ex);
}
