/*
 * Drives user licensing and activation by sending server requests and turning their results and
 * errors into calls on one UserManagerDelegate. onResultReceived and onRequestError switch on the
 * same request-type codes, so a type handled in one usually has a matching branch in the other.
 * Key checks (isValidKey, handleKeyResponse) are local checksums over digit strings; stored key
 * data and pending server messages are read back from ByteStore records in loadStoredData.
 * Activation polling works as a loop: beginRequest records a start time, and each failed poll
 * result either re-polls after a delay or times out once the server-given window has passed.
 */
package se.pridatra.core.request;

import java.io.IOException;

import se.pridatra.gps.Core;
import se.pridatra.gps.ConfigProperties;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.MapMarker;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.ByteStore;
import se.pridatra.util.Utils;

public final class UserManager implements ResponseListener, ClientCallback {
	public static int counter = 0;

	/**
	 * The user code, validated against the license key.
	 */
	public String userCode;

	/**
	 * The license key; the part after the first two characters is the key
	 * number.
	 */
	public String licenseKey;

	/**
	 * Read back as a single byte from stored record 0x101, and reset to 0 with the key when the
	 * stored user code fails validation.
	 */
	public int keyVersion;

	private UserManagerDelegate delegate = null;

	public static boolean active = false;

	/**
	 * One-shot request held back until a type-12 header response arrives; it is also the listener
	 * for key registration while set.
	 */
	private ServerRequest pendingHandle = null;

	/**
	 * sendFlag and status are what the compat check sends, and are copied into the settings when
	 * that check succeeds.
	 */
	public boolean sendFlag = false;
	public int status = 0;

	/**
	 * Only incremented, so over this object's life at most one error-70 retry of the compat check
	 * is made.
	 */
	private int retryCount = 0;

	private String pendingRequest;
	private long pendingSince;

	private UserSettings settings;

	@Override
	public final void onResultReceived(ServerRequest loader, int responseType, Object data) {
		switch (responseType) {
		case 12:
			Object[] args = (Object[]) data;
			// Elements 4 to 7 of the response are kept in fields, so getHeaderText reflects the
			// latest header response.
			header = (String) args[4];
			headerText = (String) args[5];
			header2 = (String) args[6];
			header2Text = (String) args[7];

			System.out.println("Received header: " + header + " text "
					+ headerText + " msg2 " + header2 + " text " + header2Text);

			// A pending handle consumes this response: it is submitted and cleared, and the
			// delegate is not told.
			if (pendingHandle != null) {
				pendingHandle.submit();
				pendingHandle = null;
			} else {
				((Byte) args[0]).byteValue();
				String message = (String) args[2];
				String message5 = (String) args[8];
				if (delegate != null) {
					// The delegate gets element 8 first and element 2 second, followed by the
					// stored header pair.
					delegate.onHeaders(message5, message, header, headerText);
				}
			}

			break;
		case 19:
			Object[] resp = (Object[]) data;
			String message6 = (String) resp[0];
			String shortCode = (String) resp[1];
			String messageText = (String) resp[2];

			AppServices.logger.log("UserManager.deliverData SUBSCRIPTION_EXTENSION message:"
					+ message6 + "smsNumber:" + shortCode + " smsMessage:"
					+ messageText + " loader.optData1:" + loader.payload
					+ " delegate: " + delegate);

			// Null is never an instance of String, so wait is true exactly when the loader's
			// payload is not a String.
			boolean wait = !(loader.payload instanceof String) || loader.payload == null;
			if (delegate != null) {
				delegate.onSubscriptionData(message6, shortCode, messageText, wait);
			}
			break;

		case 20: {
			UserManagerDelegate uDel = delegate;
			// The status the check was sent with (its connection type, kept in fontSize) is saved.
			// The settings are saved only when a value differs.
			if (sendFlag != settings.nightColors || status != settings.fontSize) {
				settings.nightColors = sendFlag;
				settings.fontSize = status;
				settings.scheduleSave();
			}
			if (delegate != null) {
				delegate.onConfigured();
			}
			break;
		}
		case 21:
			// The data of a type-21 result is the key string, passed straight on for registration.
			sendKeyRegistration((String)data);
			break;
		case 29:
			final String eula = (String) data;
			System.out.println("received eula");
			
			if (delegate != null) {
				delegate.onEulaText(eula);
			}
			break;
		case 35:
			Object[] pollResponse = (Object[])data; 
			boolean success = (Boolean)pollResponse[0];
			// Element 2 is the polling window in seconds and element 5 the delay between polls in
			// seconds; for example, with 60 and 5, polls repeat every 5000 ms until 60000 ms have
			// passed since pendingSince.
			int mapIndex = (short)(Short)pollResponse[2];
			String account = (String)pollResponse[3];
			String compat = (String)pollResponse[4];
			int reftime = (Integer)pollResponse[5];
			if (success) {
				if (delegate != null) {
					delegate.onActivated(account, compat);
				}

				
			} else {
				long now = System.currentTimeMillis();
				
				// After clearPending, pendingSince is 0, so this difference exceeds any window and
				// the next failed poll reports a timeout instead of polling again.
				if (now - pendingSince > mapIndex * 1000) {
					// Activation unsuccessful
					if (delegate != null) {
						delegate.onTimeout();
					}
				} else {
					// Still time to try again
					try {
						// This sleep blocks the thread that delivered the result before the next
						// poll is created.
						Thread.sleep(1000 * reftime);
					} catch (Exception ex) {

					}
					if (pendingRequest != null) {
						ServerRequest.createPurchasePolling(this,
								pendingRequest, pendingSince);
					}
				}
			}
			break;
		case 58:
			if (delegate != null) {
				UserManagerDelegate uDel = delegate;
			}
			break;
		case 60:
			Object[] storageInfo = (Object[])data; 
			Integer type = (Integer)storageInfo[0];
			if (delegate != null) {
				// The whole response array goes to the delegate, with its first element also
				// passed as the type.
				delegate.onMessageData(storageInfo, type);
			}
			break;
		default:
			break;
		}
	}

	public UserManager(UserManagerDelegate delegate) {
		settings = UserSettings.getInstance();
		this.delegate = delegate;
	}

	@Override
	public final void onRequestError(ServerRequest loader, int errorType,
			byte errorCode, Object errorMessage) {
		// Error code 74 is reported before the type switch.
		if (errorCode == 74) {
			this.delegate.onDeliveryError((String) errorMessage);
		}
		switch (errorType) {
		case 12:
			if (pendingHandle != null) {
				pendingHandle.notifyError(errorCode);
			} else {
				if (delegate != null) {
					delegate.onWarning(errorCode, errorMessage);
				}
			}
			break;

		case 19:
			this.delegate.onRequestRetry(errorCode, errorMessage);
			break;
		case 20:
			if ((errorCode == -10 || errorCode == -12) && delegate != null) {
				UserManagerDelegate uDel = delegate;
			}

			// Error 70 on a compat check is retried once after 500 ms with the same status and
			// flag; the break skips reporting the error to the delegate.
			if (errorCode == 70) {
				retryCount++;
				if (retryCount < 2) {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException ex) {

					}
					ServerRequest.createCompatCheck(this, status, sendFlag);
					break;
				}
			}

			if (delegate != null) {
				delegate.onRequestError(errorCode, errorMessage);
			}
			break;

		case 21:
			// With a delegate present, the key-registration error goes to it; only without a
			// delegate is it sent to Core.
			if (delegate != null) {
				delegate.onRequestError(errorCode, errorMessage);
				break;
			}
			AppServices.logger.log("[UserManager. requestFailed()] Reporting error");
			Core.getInstance().sendToCallback(errorCode, errorMessage);
			break;

		case 29:
			AppServices.logger.log("[UserManager. requestFailed()] Eula failed");

			// Any code other than 60 becomes a readable message for the delegate; code 60 goes to
			// Core instead.
			if (errorCode != 60) {
				String simpleMessage = Utils.errorMessage(errorCode,
						errorMessage);
				if (delegate != null) {
					delegate.onEula(simpleMessage);
				}
				break;
			}

			AppServices.logger.log("[UserManager. requestFailed()] Reporting error");
			Core.getInstance().sendToCallback(errorCode, errorMessage);
			break;

		case 35:
			if (delegate != null) {
				String msg = Utils.errorMessage(errorCode, errorMessage);
				delegate.onTimeout();

			}
			break;

		case 58:
			if (delegate != null) {
				UserManagerDelegate uDel = delegate;
			}
			break;
		default:
			break;
		}
	}

	public final int getKeyNumber() {
		int i = -1;
		try {
			// Yields -1 when licenseKey is null, shorter than two characters or not numeric after
			// them; for example, "AB123" gives 123.
			i = Integer.parseInt(licenseKey.substring(2));
		} catch (Exception ex) {

		}

		return i;
	}

	public final boolean isValidKey(String code) {
		boolean good = false;
		// A code is ten characters: eight checksummed characters, then a two-digit checksum.
		// Example: licenseKey "AB100" gives key 100; eight '0' characters (48 each) XOR in pairs
		// and cancel, leaving 100, and 100 % 99 + 1 = 2, so "0000000002" is valid.
		if (code != null && code.length() == 10) {
			try {
				int checksum = Integer.parseInt(code.substring(8, 10));
				// licenseKey must be non-null, since only NumberFormatException is caught here.
				int key = Integer.parseInt(licenseKey.substring(2));
				for (int i = 0; i < 8; i++) {
					key ^= code.charAt(i);
				}

				if (checksum == (key % 99) + 1) {
					good = true;
				}
			} catch (java.lang.NumberFormatException nfe) {

			}
		}
		return good;
	}

	public final boolean hasValidUserKey() {
		return isValidKey(userCode);
	}

	public final boolean loadStoredData() {

		boolean good = false;
		ConfigProperties settings = Core.getInstance().settings;

		try {
			byte[] data = null;
			// Record 0x101 holds the license key, the user code and a one-byte version, written in
			// that order; an invalid user code clears all three.
			synchronized (ByteStore.lock) {
				data = ByteStore.load(0x101);
				if (data != null && data.length > 1) {
					CountingDataInputStream ds;
					ds = new CountingDataInputStream(data, false);
					licenseKey = ds.readUTF();
					userCode = ds.readUTF();
					keyVersion = ds.read();
					
					if (!isValidKey(userCode)) {
						// Nullify the entire key
						AppServices.logger.log("Reset key. Old key: ["
								+ licenseKey + "] [" + userCode + "] ("
								+ keyVersion + ")");
						licenseKey = null;
						userCode = null;
						keyVersion = 0;
					}
				}
			}
		} catch (Exception ex) {
			AppServices.logger.logError("Loader1", ex);
		}

		try {
			// Record 7 holds the message version followed by a short count of ServerMessage
			// entries, which are appended to the pending queue rather than replacing it.
			byte[] data = ByteStore.load(7);
			if (data != null) {
				CountingDataInputStream ids;
				ids = new CountingDataInputStream(data, false);
				ServerRequest.messageVersion = ids.readInt();
				int count = ids.readShort();
				for (int i = 0; i < count; i++) {
					ServerRequest.pendingMessages.addElement(new ServerMessage(
							ids));
				}
			}
		} catch (Exception ex) {
			AppServices.logger.logError("Loader2", ex);
		}

		// The configured chunk size is overridden by a fixed limit
		ServerRequest.mapCountLimit = settings.getInt("configMapChunkSize");
		ServerRequest.mapCountLimit = 30;
			
		if (userCode != null) {
			String url = getServerUrl();
			if (!url.equals(this.settings.profileName)) {

				// The URL has changed!
				// Reset profile.
				this.settings.profileChanged = true;
				this.settings.scheduleSave();
				StringBuffer versionBuffer = new StringBuffer(200);
				versionBuffer.append("cmd=version&version=");
				versionBuffer.append(settings
						.getString("configDeviceType"));
				versionBuffer.append("_");
				versionBuffer.append(Utils.urlEncode(Core.getInstance()
						.getVersionString()));
				if (AppServices.config.getVersion() != null) {
					versionBuffer.append("&pm=");
					versionBuffer.append(Utils.urlEncode(AppServices.config
							.getVersion()));
				}
				
				versionBuffer.append("&sf=");
				versionBuffer.append(Core.getInstance().preferences.getFeatureMask());
				versionBuffer.append("&bt=");
				versionBuffer.append(settings
						.getString("configBuildType"));
				if (settings.getString("configBuildSuffix") != null) {
					versionBuffer.append("&bs=");
					versionBuffer.append(Utils.urlEncode(settings
							.getString("configBuildSuffix")));
				}

				new ServerRequest(14,
						"User", versionBuffer, null, null, null, null);
			}
			// True only when a user code survived loading and validation.
			good = true;
		}
		return good;
	}

	public static String getServerUrl() {
		ConfigProperties settings = Core.getInstance().settings;
		// The URL is the version string followed by the configured host and context, concatenated
		// with no separator added.
		return Core.getInstance().getVersionString()
				+ settings.getString("configServerHost")
				+ settings.getString("configServerContext");
	}

	/**
	 * 
	 * @return The object currently bound as delegate
	 */
	public final UserManagerDelegate getDelegate() {
		return delegate;
	}

	public final void setDelegate(UserManagerDelegate delegate) {
		this.delegate = delegate;
	}

	public final void sendStatus() {
		ServerRequest.createCompatCheck(this, status, sendFlag);

	}

	public final void sendEulaRequest() {
		System.out.println("sending eula req");
		ServerRequest.createEulaRequest(this);
	}

	public final void handleKeyResponse(String response) {
		boolean passed = false;
		// Separators are stripped before checking, but the original response is what gets
		// registered.
		String clean = Utils.stripSeparators(response);
		// Only 20-character input is checked; anything else is reported as an invalid key.
		if (clean.length() == 20) {

			String digits = clean.substring(0, 10);
			String letters = clean.substring(10);
			passed = true;
			// The first half must be digits, the second half non-digits.
			try {
				for (int i = 0; i < 10; i++) {
					if (!Character.isDigit(digits.charAt(i))) {
						passed = false;
					}
					if (Character.isDigit(letters.charAt(i))) {
						passed = false;
					}
				}
				// The first two digits are the checksum over the remaining eight digits XORed with
				// each of the ten letters. Example: "0100000000AAAAAAAAAA" gives data 0, ten 'A's
				// cancel in pairs, and 0 % 99 + 1 = 1 matches "01".
				int checksum = Integer.parseInt(digits.substring(0, 2));
				int data = Integer.parseInt(digits.substring(2));
				for (int i = 0; i < 10; i++) {
					data ^= letters.charAt(i);
				}

				if (checksum != (data % 99) + 1) {
					passed = false;
				}
			} catch (NumberFormatException nfe) {
				passed = false;
			}
		}

		if (passed) {
			sendKeyRegistration(response);
		} else {
			if (delegate != null) {
				delegate.onInvalidKey(response);
			}
		}
	}

	public final void sendKeyRegistration(String key) {
		try {
			// Results go to the pending handle when one is set, otherwise to this manager; an
			// IOException is only logged.
			ServerRequest.createRegisterRequest(key,
					pendingHandle != null ? pendingHandle : (ResponseListener) this, false);
		} catch (IOException ex) {
			AppServices.logger.logError("Failed to send key registration", ex);
		}

	}

	public final void requestUpdate() {

		// The settings map type is set to 1 before the test-account request is created.
		settings.mapType = 1;
		ServerRequest.createTestAccountRequest(false, this);
	}

	/**
	 * Records the request text and start time that the polling window in onResultReceived measures
	 * against.
	 */
	public final void beginRequest(String info, ClientCallback client) {

		long now = System.currentTimeMillis();
		pendingRequest = info;
		pendingSince = now;
		if (delegate != null) {
			delegate.onRequestStarted(client);
		}

		ServerRequest.createPurchasePolling(this, info, now);
	}

	public final void clearPending() {
		pendingSince = 0;
		pendingRequest = null;
	}

	public final ServerRequest handleResponse(MapMarker marker) {
		ServerRequest newQuery = null;

		// Only types 4 (without opening hours), 5 and 7 produce a new request; every other type
		// returns null.
		if (marker.type == 2) {
			if (delegate != null) {
				delegate.onOtherEvent(marker);
			}
		} else if (marker.type == 3) {
			if (delegate != null) {
				delegate.onNotified(marker);
			}
		} else if (marker.type == 9) {
			if (delegate != null) {
				delegate.onRegistrationData(marker);
			}
		} else if (marker.type == 8) {
			if (delegate != null) {
				delegate.onSubscriptionInfo(marker);
			}
		} else if (marker.type == 11) {
			if (delegate != null) {
				delegate.onStatus(marker);
			}
		} else if (marker.type == 4) {
			if (marker.openingHours != null) {
				if (delegate != null) {
					delegate.onResponse(marker, this);
				}
			} else {
				newQuery = ServerRequest.createUpgradeRequest(
						marker.note, this, null);
			}
		} else if (marker.type == 5 || marker.type == 7) {
			newQuery = ServerRequest.createPurchaseInit(
					marker.note, this);
		}

		return newQuery;
	}

	public final void sendActivationSms(boolean popup) {
		try {
			String user = "READERROR";
			String number = "";
			// Record 0x102 supplies user and number strings; if it is absent, the text uses
			// "READERROR" and an empty number.
			byte[] ref = ByteStore.load(0x102);
			if (ref != null) {
				CountingDataInputStream ids;
				ids = new CountingDataInputStream(ref, false);
				user = ids.readUTF();
				number = ids.readUTF();
			}

			String key = user + number;

			String smsString = "reg " + key;
			smsString = Core.getInstance().settings
					.getString("configSmsPrefix")
					+ smsString;
			String destination = Core.getInstance().settings
					.getString("configSmsNumber");

			// The result of this match decides between a timeout and the activation path.
			boolean sent = AppServices.config.matches(smsString, destination);
			if (!sent) {
				if (delegate != null) {
					delegate.onTimeout();
				}
			} else {
				if (delegate != null) {
					delegate.onActivationRequired();
					// Polling starts only when a delegate is set, under the request name
					// "activation".
					beginRequest("activation", null);
				}
			}
		} catch (Throwable t) {
			// Any Throwable, including failures reading the record, is logged and not rethrown.
			AppServices.logger.logError("Could not send SMS", t);
		}
	}

	public final void reportError() {
		// Passing a null body asks FavouritesManager for a request with no message text.
		showMessage(null);
	}

	public static void showMessage(String body) {

		FavouritesManager.getInstance().obtainRequest(true, body);
	}

	public final void setPendingHandle(ServerRequest handle) {
		pendingHandle = handle;
	}

	public final String getHeaderText() {
		return headerText;
	}

	private String header = null; 

	private String headerText = null;

	private String header2 = null;
	private String header2Text = null;

	@Override
	public final void onEvent(short statusCode, Object info) {
	}

}
