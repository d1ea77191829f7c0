/*
 * Runs one server request over an HttpURLConnection and delivers its result or error to the
 * request's listener. Two fair semaphores limit concurrency: requestGate applies only when set,
 * and keyGate admits two loaders through the key-update step. After the connection opens, a
 * four-byte preamble is skipped and a status byte read; on success the stored key data may be
 * updated under ByteStore.lock, then a second status byte is read before the request parses the
 * body. The finally block sends a timing report, closes the connection, copies key slot 257 into
 * slot 1 when a key was written, and releases the request gate.
 */
package se.pridatra.android.client.platform;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.gps.Core;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.Codec;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolException;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.core.request.UserManager;
import se.pridatra.util.ByteStore;

public final class RequestLoader {
	private static UserManager userManager = Core.getInstance().network;

	/**
	 * Fair, two permits; held from the key step until the key update is done, so the release
	 * points below must each run exactly once.
	 */
	private static Semaphore keyGate = new Semaphore(2, true);
	/**
	 * While null, no request limit is applied.
	 */
	private static Semaphore requestGate = null;
	/**
	 * Set by openConnection and passed to the report in the finally block.
	 */
	public String protocol = null;
	private final ServerRequest request;
	private CountingDataInputStream responseStream = null;
	private HttpURLConnection connection = null;
	/**
	 * Counts redirects across the recursive calls on this instance; redirects one to five are
	 * followed, the sixth is only logged.
	 */
	private int redirectCount = 0;

	/**
	 * These flags record which permits this call holds, so every exit path releases each one at
	 * most once.
	 */
	private boolean requestGateHeld = false;
	private boolean keyGateHeld = false;

	public RequestLoader(final ServerRequest request) {
		this.request = request;
	}

	public final void load() {
		loadWithGates(true, true);
	}

	/**
	 * The top call passes true, true; redirect recursion passes false, false, so nested calls
	 * neither take nor release gates, and the outer call keeps its permits until it returns.
	 */
	private void loadWithGates(boolean useGates, boolean allowRedirect) {
		reportState("started");
		request.setName("Loader "+request.type);

		byte responseCode = 0;
		String errorMessage = null;
		boolean dirtyKeyStore = false;
		long createdAt = 0;
		long connectEnd = 0;

		int priority;
		request.setPriority(2);
		try {
			// The value is a wait in milliseconds: types 13, 22, 49 and 52 wait 3000 ms for each
			// gate, all others 10000 ms.
			switch(request.type) {
				case 13:
				case 22:
				case 49:
				case 52:
					priority = 3000;
					break;
				default:  
					priority = 10000;
					break;
			}
			if (useGates){
				// The assignment inside the condition records whether a permit was taken; a
				// timeout throws and lands in the Throwable handler.
				if (requestGate!=null &&
					!(requestGateHeld=requestGate.tryAcquire(priority, TimeUnit.MILLISECONDS)))
				{
					throw new LockTimeoutException("Request Lock");
				}
			}
			reportState("requestGate");

			reportState("before keyGate");

			if (allowRedirect && !(keyGateHeld = keyGate.tryAcquire(priority, TimeUnit.MILLISECONDS))) {
				throw new LockTimeoutException("Key Gate Lock");
			}
			reportState("after keyGate");

			request.buildUrl();
			// A request cancelled while building its URL returns quietly; the finally block still
			// reports and frees the request gate.
			if (request.isCancelled()) {
				if (allowRedirect && keyGateHeld){
					keyGate.release();
					keyGateHeld=false;
				}
				return;
			}
			// Timestamps give three intervals in the report: created to start, start to connected,
			// connected to finished.
			createdAt = System.currentTimeMillis();
			reportState("before openConnection");

			try{
				openConnection();
			} catch (ProtocolException e) {
				reportState("redirected");
				closeConnection();
				redirectCount++;
				request.disableUserParams(false);
				request.setBaseUrl(e.getReason());
				if (redirectCount <= 5){
					// call to recursion
					loadWithGates(false, false);
				}else
				{
					Log.e("AndroidRequest", "Maximum amount of redirects followed", e);
				}

				if (allowRedirect && keyGateHeld){
					keyGate.release();
					keyGateHeld=false;
				}
				return;
			}

			connectEnd = System.currentTimeMillis();

			reportState("after openConnection");
			int ch;
			skipPreamble();

			reportState("reading 1");
			ch = responseStream.read();

			// End of stream maps to -10, which falls through to the error branch below.
			if (ch == -1) {
				// misuse of error here
				responseCode = -10;
			} else {
				// The cast makes bytes above 127 negative, so they never match the positive codes
				// tested below.
				responseCode = (byte)ch;
			}

			if (responseCode == 0 || responseCode == 65) {
				// request types 20 and 21 skip the key update
				if (request.type!=21&&
					request.type!=20)
				{
					int keyVersion=responseStream.read();
					String userCode=responseStream.readString();
					boolean isValidKey=userManager.isValidKey(userCode);    

					reportState("before keyStoreGate 2");
					synchronized (ByteStore.lock) {
						reportState("after keyStoreGate 2");
						// The server key is taken if it is valid and newer, wraps from 255 to 1,
						// or has version 0; e.g. stored 3 and received 4 is taken, stored 4 and
						// received 3 is ignored.
						if (isValidKey&&
							(userManager.keyVersion<keyVersion||
							 (userManager.keyVersion==255&&keyVersion==1)||
							 keyVersion==0))
						{
							ProtocolWriter protocolWriter = new ProtocolWriter();
							userManager.userCode=userCode;
							userManager.keyVersion=keyVersion;
							protocolWriter.writeUTF(userManager.licenseKey);
							protocolWriter.writeUTF(userManager.userCode);
							protocolWriter.write(userManager.keyVersion);
							// Slot 257 holds licence key, user code and version; dirtyKeyStore
							// makes the finally block copy it into slot 1.
							ByteStore.store(257, protocolWriter.toByteArray(), true);
							dirtyKeyStore=true;
							protocolWriter.close();
						}
					}
				}

				if (responseCode!=0)
					ServerRequest.createMessagesRequest();
				// The key gate is freed as soon as the key step ends, before the body is read.
				if (allowRedirect && keyGateHeld){
					keyGate.release();
					keyGateHeld=false;
				}

				// A second status byte follows the key data and must be 0 for the body to be
				// parsed.
				ch = responseStream.read();
				if (ch == -1) {
					responseCode = -10;
				} else {
					responseCode = (byte)ch;
				}
				if (responseCode != 0){
					// drain the stream or read the error description, then fail
					if (responseCode == 73) {
						while (responseStream.read() != -1)
							;
					} else if (responseCode == 70 || responseCode == 74) {
						errorMessage = responseStream.readShortString();
					}
					throw new IOException();
				}
				if (AppConfig.debug)
					Log.d("AndroidRequest", "parse response " + request.type);
				request.parseResponse();
			}else {
				Log.w("AndroidRequest", "error: " + responseCode);
				switch(responseCode)
				{
					// Code 67 moves the user to another host: the request is parked as pending on
					// the network, a key registration is sent there, and no error callback is
					// made.
					case 67:{
						String hostUrl = responseStream.readString();
						String companyId = responseStream.readShortString();
						Log.d("AndroidRequest", "Transfer user to "+hostUrl);
						Core.getInstance().network.setPendingHandle(request);
						Core.getInstance().network.sendKeyRegistration(hostUrl);
						if (allowRedirect && keyGateHeld){
							keyGate.release();
							keyGateHeld=false;
						}
						return;
					}
					case 74:
					case 70:
						errorMessage = responseStream.readShortString();
						break;
					case 63:
						try{
							reportState("before keyStoreGate 1");
							byte[] data=null;
							synchronized(ByteStore.lock){
								reportState("after keyStoreGate 1");
								data=ByteStore.load(258);
							}
							if (data!=null){
								CountingDataInputStream dataInputStream = new CountingDataInputStream(data, false);
								// Slot 258 holds the user and number; joined they are the key,
								// registered again as a key update answered to the request.
								String baseUrl=dataInputStream.readUTF()+dataInputStream.readUTF();
								ServerRequest.createRegisterRequest(baseUrl, request, true);
							}
						}catch(Exception inner){
							// ignore
							Log.w("AndroidRequest", "recover", inner);
						}
						break;
					case 61: // SECURITY_USER_NOT_ACTIVE;
						Log.w("AndroidRequest", "SECURITY_USER_NOT_ACTIVE");
						break;
					case 68: // SECURITY_WRONG_OR_NO_ACTIVATION;
						Log.w("AndroidRequest", "SECURITY_WRONG_OR_NO_ACTIVATION");
						break;
					case 90:
						// Code 90 is reported as 60 when no valid user key is held.
						if (!userManager.hasValidUserKey())
							responseCode = 60;
						break;
				}
				// Every error code ends here, so the Throwable handler reports it to the listener.
				throw new IOException();
			}
		} catch (SecurityException e) {	
			if (allowRedirect && keyGateHeld){
				keyGate.release();
				keyGateHeld=false;
			}
			reportState("securityException");
			request.markCancelled(true);
			Log.e("AndroidRequest", "Loader", e);
			// Security failures are reported with code -12 and the request is cancelled without a
			// host switch.
			request.getListener().onRequestError(request, request.type, (byte)-12, null);
		} catch (Throwable e) {
			if (allowRedirect && keyGateHeld){
				keyGate.release();
				keyGateHeld=false;
			}
			reportState("throwable");
			if (!request.isCancelled()){
				// A host switch is tried once: if the request has not changed host yet, it is
				// resubmitted with its full URL as the new base and no error is reported.
				if (!request.isHostChanged() && request.switchHostOnError(e, responseCode)) {
					request.setBaseUrl(request.getFullUrl());
					request.disableUserParams(false);
					request.submit();
					return;
				}
				if (request.isTimedOut()){
					responseCode = -10;
				}else if(request.isCancelled()){
					responseCode = -13;	
				}

				request.markCancelled(true);
				Log.e("AndroidRequest", "Loader error: type " + request.type 
					+ " code " + responseCode + " data " + errorMessage, e);
				// A code still 0 means the failure came before any status byte: -20 for
				// out-of-memory, -10 otherwise.
				if (responseCode == 0) {
					if (e instanceof OutOfMemoryError)
						responseCode = -20;
					else
						responseCode = -10;
				}
				// Listener failures are only logged so the finally block still runs.
				try {
					request.getListener().onRequestError(request, request.type, responseCode, errorMessage);
				} catch (Throwable ee) {
					Log.e("AndroidRequest", "Loader requestFailed", ee);
				}

				request.detachListener(null);
			} else {
				responseCode = -13;
			}
		} finally {
			long callFinished = System.currentTimeMillis();
			// Type 52 requests send no report.
			if(request.type!=52)
				Core.getInstance().dataMining.sendDataRequestReport(
						request.type, 
						responseCode,
						request.getBaseUrlLength(),
						request.getBodyLength(),
						protocol,
						request.isPaused(),
						createdAt - request.getCreatedAt(),
						connectEnd - createdAt,
						callFinished - connectEnd);

			reportState("finally");
			closeConnection();
			// Semaphore only shall be released once

			if (dirtyKeyStore) {
				reportState("before keyStoreGate 3");
				synchronized (ByteStore.lock) {
					reportState("after keyStoreGate 3");
					ByteStore.store(1,
						ByteStore.load(257), true);
				}
			}
			// A null state also removes the request's session from the network.
			reportState(null);
			request.markCancelled(true);
			// Only the top call, which took the request gate, releases it.
			if (useGates && requestGate!=null && requestGateHeld){
				requestGate.release();
				requestGateHeld=false;
			}
		}
	}

	private void openConnection() throws Exception {
		int retryCount = 0;
		
		String url = request.getFullUrl();

		protocol =((request.getConnectionType()==1)?"socket":"http");

 		if (!(url.startsWith("socket://")||(url.startsWith("http://")||(url.startsWith("https://"))))){
			// it has not a protocol, so we simply add serverUrl
			url = request.getServerUrl() + url;
		}
		url+=((url.indexOf('?')==-1)?"?":"&");
		url+="transport=tcp";

		// Up to ten attempts; redirects and type 19 fail at once. If all ten fail, no exception
		// leaves here, responseStream stays null, and skipPreamble raises "Got no input stream".
		while (retryCount++ < 10) {
			try {
				reportState("before http open");
				openUrl(url);
			} catch (Exception retry) {
				if (retry instanceof ProtocolException) {
					throw retry;
				} else if (request.type == 19) {
					throw retry;
				}
				continue;
			}
			break;
		}
	}
		
	private void openUrl(final String url) throws Exception {
		Log.i("AndroidRequest", url);
		final URL u = new URL(url);
		// The request's retry count holds the HTTP status here: -1 until a response arrives.
		request.setRetryCount(-1);
		final long ts = System.currentTimeMillis();
		connection = (HttpURLConnection)u.openConnection();
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		if(request.getBody() != null)
		{
			if (AppConfig.debug) {
				Log.d("AndroidRequest", "loader.getPostData");
			}
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			connection.getOutputStream().write(request.getBody());
			out.close();
		 }
		reportState("before httpConnection.getResponseCode " + (System.currentTimeMillis() - ts));
		request.setRetryCount(connection.getResponseCode());
		reportState("after httpConnection.getResponseCode " + (System.currentTimeMillis() - ts)+" responseCode: "+connection.getResponseCode());
		Codec codec = AppServices.codec;
		ServerRequest req = request;
		// Statuses 302, 303 and 307 become a ProtocolException with the Location header, handled
		// as a redirect by loadWithGates.
		if (request.getRetryCount() == 303 || request.getRetryCount() == 307 || request.getRetryCount() == 302){
			throw new ProtocolException(connection.getHeaderField("Location"));
		}
		else if (request.getRetryCount() != 200) {
			connection.disconnect();
			throw new Exception("Http error:"+request.getRetryCount());
		}
		responseStream = new CountingDataInputStream(new BufferedInputStream(connection.getInputStream()), true);

		if (AppConfig.debug) {
			Map<String, List<String>> map = connection.getHeaderFields();
			for (String key : map.keySet()) {
				Log.d("AndroidRequest", key + ": " + map.get(key));
			}
		}
		// The request reads its response from this stream in parseResponse.
		request.setReader(responseStream);
	}

	public final void close() {
		closeConnection();
	}

	/**
	 * Synchronized so close() from another thread and the finally block cannot close twice;
	 * nulling the fields makes later calls do nothing.
	 */
	private synchronized void closeConnection() {
		if (AppConfig.debug) {
			Log.d("AndroidRequest", "close Connection");
		}
		
		try {
			if (responseStream != null) {
				responseStream.close();
				responseStream = null;
				request.setReader(null);
			}
		} catch (Exception e) {
			Log.w("AndroidRequest", "cancelRequest2", e);
		}
		
		
		if (connection != null) {
			if (AppConfig.debug) {
				Log.d("AndroidRequest", "disconnect");
			}
			try {
				connection.disconnect();
			} catch (Exception e) {
				Log.w("AndroidRequest", "cancelRequest3", e);
			}
			connection = null;
		}
	}

	private void reportState(final String state) {
		if (AppConfig.debug && state != null) {
			Log.d("AndroidRequest", state);
		}
		request.trackRequest(state);
		if (state == null) {
			final AndroidNetwork network = (AndroidNetwork)AppServices.config;
			network.removeSession(request);
		}
	}

	/**
	 * Reads until four consecutive bytes equal the marker, e.g. 07 03 02 01 00 moves match 0, 1,
	 * 2, 3, 4 and stops; a mismatch restarts at 0, and end of stream stops without error.
	 */
	private void skipPreamble()  throws IOException {
		final int[] s = {
			0x03, 0x02, 0x01, 0x00
		};
		int match = 0;
		try {
			while (true) {
				final int v = responseStream.read();
				if (v == -1) {
					break;
				} else if (v == s[match]) {
					if (++match == 4) {
						break;
					}
				} else {
					match = 0;
				}
			}
		} catch (NullPointerException x) {
			// A null stream after failed opens surfaces as an IOException.
			throw new IOException("Got no input stream");
		}
	}
}
