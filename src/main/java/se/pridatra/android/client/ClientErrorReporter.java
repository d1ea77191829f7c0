/*
 * Core callback that supplies the bundled config.properties stream as the core's store. It turns
 * each core error event into a message with what 2 on the shared BaseActivity handler, with the
 * error code in arg2. Code 60 first switches off navigation and TTS, schedules a settings save,
 * writes store slot 3 and reloads favourites. Codes 68 and 61 are sent only when more than 30
 * seconds have passed since Application's matching timestamp.
 */
package se.pridatra.android.client;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.InputStream;

import se.pridatra.gps.Core;
import se.pridatra.gps.CoreCallback;
import se.pridatra.gps.UserSettings;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.ByteStore;
import se.pridatra.android.client.activity.BaseActivity;

public final class ClientErrorReporter implements CoreCallback {

	@Override
	public final CountingDataInputStream getStore() {
		InputStream is = this.getClass().getResourceAsStream("/config.properties");

		return new CountingDataInputStream(new BufferedInputStream(is), false);
	}

	@Override
	public final void onEvent(byte errType, Object errMsg) {
		AppServices.logger.log("Report Error, Error Code: " + errType);
		Handler myHandler = null;
		try {
			myHandler = BaseActivity.handler;
		} catch (Exception e) {
			AppServices.logger.logError("REPORT ERROR! \n Handler could not be set, exiting...", e);
			return;
		}

		try {
			switch (errType) {

				case 60:
					Core.getInstance().navigator.setEnabled(false);
					UserSettings.getInstance().ttsEnabled = false;
					UserSettings.getInstance().scheduleSave();
					try {
						// Overwrites slot 3 with a single zero byte; any failure is ignored, so
						// favourites are still reloaded.
						ByteStore.store(3, new byte[]{0},
								true);
					} catch (Exception e) {
					}
					FavouritesManager.getInstance().reload();
					Message config_failure = new Message();
					config_failure.what = 2;
					config_failure.arg2 = errType;
					config_failure.obj = errMsg;
					myHandler.sendMessage(config_failure);
					break;
				case 68:
					// If lastReportTimeA was 20 seconds ago, nothing is sent; at 31 seconds the
					// report goes out and Application.retryCount goes up. This is the only place
					// in these files that changes retryCount.
					if (System.currentTimeMillis() - Application.lastReportTimeA > 30000L) {
						Application.retryCount++;
						Message report = new Message();
						report.what = 2;
						report.arg2 = errType;
						myHandler.sendMessage(report);
					}
					break;
				case 61:
					if (System.currentTimeMillis() - Application.lastReportTimeB > 30000L) {
						Message report = new Message();
						report.what = 2;
						report.obj = errMsg;
						report.arg2 = errType;
						myHandler.sendMessage(report);
					}
					break;
				case 67:
					Message report = new Message();
					report.what = 2;
					report.obj = errMsg;
					report.arg2 = errType;
					myHandler.sendMessage(report);
					break;
				case 70: {
					report = new Message();
					report.what = 2;
					report.obj = errMsg;
					report.arg2 = errType;
					myHandler.sendMessage(report);
				}
				break;
				case 73: {
					// Codes 68, 73 and -13 send the code alone; the other branches also put errMsg
					// in obj.
					report = new Message();
					report.what = 2;
					report.arg2 = errType;
					myHandler.sendMessage(report);
				}
				break;
				case -13: {
					report = new Message();
					report.what = 2;
					report.arg2 = errType;
					myHandler.sendMessage(report);
				}
				break;
				default: {
					report = new Message();
					report.what = 2;
					report.obj = errMsg;
					report.arg2 = errType;
					myHandler.sendMessage(report);
				}
				break;
			}
		} catch (Exception e) {
			AppServices.logger.logError("reportError", e);
		}

	}
}
