package se.pridatra.core.request;

/**
 * A delegate implemented to react to user manager results.
 */
public interface UserManagerDelegate {
    
    
    /**
     * Called when the configuration request has completed.
     */
    public void onConfigured();
    
    
    
    /**
     * The user's access code has been accepted.
     */
    public void onActivated(String userCode, String fromFile);
    
    
    
    /**
     * The user's access code has not been accepted.
     */
    public void onInvalidKey(String key);
    
    
    
    /**
     * The eula request has failed; receives the error message.
     */
    public void onEula(Object eulaData);

    /**
     * Notify that code has been sent and we are awaiting SMS confirmation.
     *
     */    
    public void onActivationRequired();

    

    /**
     * The activation has timed out or failed.
     */
    public void onTimeout();

    

     /**
      * Reports a warning for a request.
      */
    public void onWarning(byte id, Object data);

    /** 
     * The set of data has been updated.
     */  
    public void onMessageData(Object[] data, Integer type);


    /**
     * Receives markers of type 11.
     */
    public void onStatus(Object res);

    /**
     * Receives markers of type 8.
     */
    public void onSubscriptionInfo(Object subscriptionInfo);
    /**
     * Receives markers of type 9.
     */
    public void onRegistrationData(Object o);



	/**
	 * Receives markers of type 3.
	 */
	public void onNotified(Object o);

	/**
	 * Receives markers of type 2.
	 */
	public void onOtherEvent(Object activateData);

	/**
	 * Receives a type-4 marker that has opening hours, together with the manager as listener.
	 */
	public void onResponse(Object response, ResponseListener loginData);

	/**
	 * Called for a failed status check once its single retry for error 70 is used up.
	 */
	public void onRequestError(byte id, Object message);


	/**
	 * Called for any error with code 74, whatever the request type.
	 */
	public void onDeliveryError(String object);



	/**
	 * Wait is true when the originating request's payload was not a String.
	 */
	public void onSubscriptionData(String message6, String shortCode,
			String messageText, boolean wait);



	public void onHeaders(String string, String header, String header2,
			String header2Text);



	public void onEulaText(String string);



	/**
	 * Called from beginRequest before the first poll is sent; the callback may be null.
	 */
	public void onRequestStarted(ClientCallback callback);



	/**
	 * Called for failed subscription-extension requests.
	 */
	public void onRequestRetry(byte errorCode, Object errorMessage);

}
