/*
 * Records the latest telephony service state reported to this listener; until the first callback,
 * getServiceState reports out of service.
 */
package se.pridatra.android.client.util;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

public final class ServiceStateTracker extends PhoneStateListener {
	
	private int serviceState = ServiceState.STATE_OUT_OF_SERVICE;

	@Override
    public final void onServiceStateChanged(ServiceState serviceState) {
    	this.serviceState = serviceState.getState();
    }
    
    public final int getServiceState() {
    	return serviceState;    	
    }   

}
