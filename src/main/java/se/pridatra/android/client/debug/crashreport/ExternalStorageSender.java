/*
 * Acts as a crash report sender that writes each report to a text file in a crashLogs directory on
 * external storage. send takes the report fields configured for the crash reporting library,
 * copies their values into a map, and writes a file that first lists the key names and then each
 * key with its value. Write and close errors are logged and never thrown back to the caller.
 */
package se.pridatra.android.client.debug.crashreport;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

public final class ExternalStorageSender implements ReportSender {

	@Override
	public void send(CrashReportData report) {
		ReportField[] fields = ACRA.getConfig().customReportContent();
		// An empty custom field list means none were configured, so the library's default field
		// set is used instead.
		if (fields.length == 0) {
			fields = ACRAConstants.DEFAULT_REPORT_FIELDS;
		}

		// Extract all fields from the original report
		Map<String, String> finalReport = new HashMap<>(report.size());
		// A field absent from the report is stored with a null value, which the StringBuilder
		// below writes as the text null.
		for (ReportField field : fields) {
			finalReport.put(field.toString(), report.get(field));
		}

		File sdCard = Environment.getExternalStorageDirectory();
		if (sdCard == null) {
			Log.e("ExternalStorageSender","No external path found, aborting");

			return;
		}

		File dir = new File(sdCard.getAbsolutePath() + "/Wisepilot/crashLogs/");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		OutputStream fos = null;
		// Names have one-second precision, so two reports within the same second map to one file
		// name, and the later write replaces the earlier file.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		Calendar cal = Calendar.getInstance();
		try {
			File file = new File(dir.getAbsolutePath() + "/crash" + format.format(cal.getTime()) + ".log");

			StringBuilder log = new StringBuilder();
			log.append("Keys Available: ");

			// HashMap order is not defined, but both loops walk the same unchanged map, so the
			// header order matches the body order; the header ends with a trailing comma.
			Iterator<String> it = finalReport.keySet().iterator();
			while(it.hasNext()) {
				log.append(it.next()).append(",");
			}

			log.append("\n\n");

			it = finalReport.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				String val = finalReport.get(key);

				log.append("\t").append(key).append("\n");
				log.append(val).append("\n\n");
			}

			fos = new FileOutputStream(file);
			OutputStreamWriter outStreamWriter = new OutputStreamWriter(fos);
			outStreamWriter.write(log.toString());
			outStreamWriter.flush();

		} catch (Exception e) {
			Log.e("ExternalStorageSender","Failed to write to file", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ioe) {
					Log.w("ExternalStorageSender", "Failed to close file", ioe);
				}
			}

		}
	}
}
