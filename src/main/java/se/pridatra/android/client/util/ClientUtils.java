/*
 * Static helpers for the Android client. They map model codes to drawable resources: message
 * categories, traffic event kinds and importance, turn event types and trip types. They also
 * format sizes and speeds with localized unit strings, and convert a Place to and from Base64
 * through its write and read methods. Others wrap platform services for opening links, hiding the
 * keyboard and checking connectivity. The class keeps no state of its own: speed formatting reads
 * the unit preference from UserSettings at each call, and remote logging reads server settings
 * from Core on a new background thread.
 */
package se.pridatra.android.client.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.platform.ResourceTextProvider;
import se.pridatra.gps.Core;
import se.pridatra.palette.api.AppServices;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.Place;
import se.pridatra.route.guide.RoadEvent;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.Shape;

public final class ClientUtils {
	public static void openUrl(final Context context, String url) {
		url = url.startsWith("http://") || url.startsWith("https://") ||
				url.startsWith("market://") ? url : "http://" + url;
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse(url)));
	}

	/**
	 * Serializes the place through its write method into a ProtocolWriter and Base64-encodes the
	 * bytes. Returns null for a null place, when the Base64 class cannot be loaded, or when
	 * writing throws IOException.
	 */
	public static String toBase64(Place place) {
		String result = null;
		if (place != null) {
			try {			
				// Verify that android.util.Base64 is available
				Class.forName("android.util.Base64");

				ProtocolWriter writer = new ProtocolWriter();
				place.write(writer);

				// fromBase64 decodes with the same DEFAULT flag, so this output reads back there.
				result = Base64.encodeToString(writer.toByteArray(), Base64.DEFAULT);
			} catch (ClassNotFoundException e) {
				// intentionally ignored
			} catch (IOException e1) {
				// intentionally ignored
			}
		}

		return result;
	}

	/**
	 * Inverse of toBase64: decodes the text and fills a new Place through its read method. Returns
	 * null for null input, a missing Base64 class, or an IOException during reading, in which case
	 * the partly read place is discarded.
	 */
	public static Place fromBase64(String s) {
		Place result = null;
		if (s != null) {
			try {			
				// Verify that android.util.Base64 is available
				Class.forName("android.util.Base64");

				// Base64.decode throws IllegalArgumentException on malformed input, which is not
				// among the caught exceptions and so reaches the caller.
				byte[] bytes = Base64.decode(s, Base64.DEFAULT);
				CountingDataInputStream stream = new CountingDataInputStream(bytes, false);
				Place place = new Place();
				place.read(stream);
				result = place;
			} catch (ClassNotFoundException e) {
				// intentionally ignored
			} catch (IOException e1) {
				// intentionally ignored
			}
		}

		return result;
	}

	/**
	 * When the message has a source shape, its data object is returned as the icon and must be a
	 * RecyclableBitmap or the cast throws. The category picks a bundled drawable only when there
	 * is no source.
	 */
	public static RecyclableBitmap getMessageIcon(Place message) {
		RecyclableBitmap icon = null;
		Shape source = message.getSource();
		if (source != null) {
			icon = (RecyclableBitmap)source.data;
		} else {
			switch (message.category) {
			case 3:
				icon = RecyclableBitmap.fromResource(R.drawable.address);
				break;
			// Categories 4 and 6 share the favourite icon; any category not listed gets the
			// default icon.
			case 4:
			case 6:
				icon = RecyclableBitmap.fromResource(R.drawable.favourite_ic);
				break;
			case 5:
				icon = RecyclableBitmap.fromResource(R.drawable.search_history_pin_ic);
				break;
			default:
				icon = RecyclableBitmap.fromResource(R.drawable.sms_sic );
				break;
			}
		}
		return icon;
	}

	/**
	 * A false isDestination always yields destination_flag_ic and ignores the other arguments.
	 * Otherwise isOldStyle picks between the old and current flag sets, and i from 1 to 8 selects
	 * that numbered flag; any other i, including 0 or negatives, falls to flag 9.
	 */
	public static RecyclableBitmap getViaFlagIcon(boolean isDestination, boolean isOldStyle, int i) {
		RecyclableBitmap bitmap;
		if (!isDestination) {
			bitmap = RecyclableBitmap.fromResource(R.drawable.destination_flag_ic);
		} else if (isOldStyle) {
			switch (i) {
			case 1:
				bitmap = RecyclableBitmap.fromResource(R.drawable.old_via_flag1_ic);
				break;
			case 2:
				bitmap = RecyclableBitmap.fromResource(R.drawable.old_via_flag2_ic);
				break;
			case 3:
				bitmap = RecyclableBitmap.fromResource(R.drawable.old_via_flag3_ic);
				break;
			case 4:
				bitmap = RecyclableBitmap.fromResource(R.drawable.old_via_flag4_ic);
				break;
			case 5:
				bitmap = RecyclableBitmap.fromResource(R.drawable.old_via_flag5_ic);
				break;
			case 6:
				bitmap = RecyclableBitmap.fromResource(R.drawable.old_via_flag6_ic);
				break;
			case 7:
				bitmap = RecyclableBitmap.fromResource(R.drawable.old_via_flag7_ic);
				break;
			case 8:
				bitmap = RecyclableBitmap.fromResource(R.drawable.old_via_flag8_ic);
				break;
			default:
				bitmap = RecyclableBitmap.fromResource(R.drawable.old_via_flag9_ic);
				break;
			}
		} else {
			switch (i) {
			case 1:
				bitmap = RecyclableBitmap.fromResource(R.drawable.via_flag1_ic);
				break;
			case 2:
				bitmap = RecyclableBitmap.fromResource(R.drawable.via_flag2_ic);
				break;
			case 3:
				bitmap = RecyclableBitmap.fromResource(R.drawable.via_flag3_ic);
				break;
			case 4:
				bitmap = RecyclableBitmap.fromResource(R.drawable.via_flag4_ic);
				break;
			case 5:
				bitmap = RecyclableBitmap.fromResource(R.drawable.via_flag5_ic);
				break;
			case 6:
				bitmap = RecyclableBitmap.fromResource(R.drawable.via_flag6_ic);
				break;
			case 7:
				bitmap = RecyclableBitmap.fromResource(R.drawable.via_flag7_ic);
				break;
			case 8:
				bitmap = RecyclableBitmap.fromResource(R.drawable.via_flag8_ic);
				break;
			default:
				bitmap = RecyclableBitmap.fromResource(R.drawable.via_flag9_ic);
				break;
			}
		}
		return bitmap;
	}

	/**
	 * Decodes a new Bitmap from the app resources, which requires AppServices.strings to be a
	 * ResourceTextProvider or the cast throws. getEventIcon below wraps the same resource id as a
	 * RecyclableBitmap instead.
	 */
	public static Bitmap getEventBitmap(TrafficMessage event) {
		return BitmapFactory.decodeResource(((ResourceTextProvider)AppServices.strings).getResources(),
				getEventIconRes(event));
	}

	public static RecyclableBitmap getEventIcon(TrafficMessage event) {
		return RecyclableBitmap.fromResource(getEventIconRes(event));
	}

	/**
	 * Chooses a drawable by event kind, then by importance 1, 2 or 3 for low, medium or high. For
	 * most kinds an importance outside 1 to 3 gives the low icon. Kind 2 instead keeps the medium
	 * accident icon the variable starts with, since its importance-2 case and any unlisted
	 * importance leave it unchanged. Kinds 3 and 9 both use the queue icons, and any unlisted kind
	 * uses the other icons: kind 6 with importance 3 gives icon_other_high_trl.
	 */
	public static int getEventIconRes(TrafficMessage event) {
		int iconRes = R.drawable.icon_accident_medium_trl;
		switch (event.kind) {
		case 1:
			switch (event.importance) {
			case 1:
				iconRes = R.drawable.icon_road_work_low_trl;
				break;
			case 2:
				iconRes = R.drawable.icon_road_work_medium_trl;
				break;
			case 3:
				iconRes = R.drawable.icon_road_work_high_trl;
				break;
			default:
				iconRes = R.drawable.icon_road_work_low_trl;
				break;
			}
			break;
		case 2:
			switch (event.importance) {
			case 1:
				iconRes = R.drawable.icon_accident_low_trl;
				break;
			case 2:
				break;
			case 3:
				iconRes = R.drawable.icon_accident_high_trl;
				break;
			}
			break;
		case 3:
			iconRes = getQueueIconRes(event.importance);
			break;
		case 4:
			switch (event.importance) {
			case 1:
				iconRes = R.drawable.icon_road_conditions_low_trl;
				break;
			case 2:
				iconRes = R.drawable.icon_road_conditions_medium_trl;
				break;
			case 3:
				iconRes = R.drawable.icon_road_conditions_high_trl;
				break;
			default:
				iconRes = R.drawable.icon_road_conditions_low_trl;
				break;
			}
			break;
		case 5:
			switch (event.importance) {
			case 1:
				iconRes = R.drawable.icon_animal_low_trl;
				break;
			case 2:
				iconRes = R.drawable.icon_animal_medium_trl;
				break;
			case 3:
				iconRes = R.drawable.icon_animal_high_trl;
				break;
			default:
				iconRes = R.drawable.icon_animal_low_trl;
				break;
			}
			break;
		case 7:
			switch (event.importance) {
			case 1:
				iconRes = R.drawable.icon_police_low_trl;
				break;
			case 2:
				iconRes = R.drawable.icon_police_medium_trl;
				break;
			case 3:
				iconRes = R.drawable.icon_police_high_trl;
				break;
			default:
				iconRes = R.drawable.icon_police_low_trl;
				break;
			}
			break;
		case 9:
			iconRes = getQueueIconRes(event.importance);
			break;
		case 10:
			switch (event.importance) {
			case 1:
				iconRes = R.drawable.icon_reduced_accessibility_low_trl;
				break;
			case 2:
				iconRes = R.drawable.icon_reduced_accessibility_medium_trl;
				break;
			case 3:
				iconRes = R.drawable.icon_reduced_accessibility_high_trl;
				break;
			default:
				iconRes = R.drawable.icon_reduced_accessibility_low_trl;
				break;
			}
			break;
		case 11:
			switch (event.importance) {
			case 1:
				iconRes = R.drawable.icon_closed_road_low_trl;
				break;
			case 2:
				iconRes = R.drawable.icon_closed_road_medium_trl;
				break;
			case 3:
				iconRes = R.drawable.icon_closed_road_high_trl;
				break;
			default:
				iconRes = R.drawable.icon_closed_road_low_trl;
				break;
			}
			break;
		default:
			switch (event.importance) {
			case 1:
				iconRes = R.drawable.icon_other_low_trl;
				break;
			case 2:
				iconRes = R.drawable.icon_other_medium_trl;
				break;
			case 3:
				iconRes = R.drawable.icon_other_high_trl;
				break;
			default:
				iconRes = R.drawable.icon_other_low_trl;
				break;
			}
		}
		return iconRes;
	}

	/**
	 * Shared by kinds 3 and 9; an importance outside 1 to 3 gives the low queue icon.
	 */
	private static int getQueueIconRes(int importance) {
		int iconRes;
		switch (importance) {
		case 1:
			iconRes = R.drawable.icon_queue_low_trl;
			break;
		case 2:
			iconRes = R.drawable.icon_queue_medium_trl;
			break;
		case 3:
			iconRes = R.drawable.icon_queue_high_trl;
			break;
		default:
			iconRes = R.drawable.icon_queue_low_trl;
			break;
		}
		return iconRes;
	}

	/**
	 * Does nothing when the activity is null or no view has focus. The focused view's window token
	 * is what the input method manager needs to close the soft keyboard.
	 */
	public static void hideKeyboard(Activity activity) {
		if (activity != null && activity.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager)activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			IBinder token = activity.getCurrentFocus().getWindowToken();
			if (imm != null && token != null) {
				imm.hideSoftInputFromWindow(token, 0);
			}
		}
	}

	/**
	 * Copies the number without spaces, hyphens, line feeds, carriage returns and the character
	 * with code 11, keeping everything else such as plus signs and brackets: "12-34 56" becomes
	 * "123456". A null argument throws NullPointerException.
	 */
	public static String stripFormatting(final String phoneNumber) {
		int len = phoneNumber.length();
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char ch = phoneNumber.charAt(i);
			if (ch != ' ' && ch != '-' && ch != '\n' && ch != 11 && ch != '\r') {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns a drawable id for the maneuver, or -1 when the event type is not listed or a type 36
	 * fork has an icon type other than 7 to 10. isOldStyle selects the drawables with the s infix,
	 * otherwise l, and compact selects the n suffix over d. Types 2 and 4, 20 and 24, 56 and 60,
	 * and 44 and 64 each map to the same icons.
	 */
	public final static int getTurnIconRes(final RoadEvent roadEvent, boolean isOldStyle, boolean compact) {
		int turnIconId = -1;

		switch (roadEvent.getEventType()) {
		case 2: // 2
			if (isOldStyle) {
				turnIconId = compact ? R.drawable.turn_right_sn : R.drawable.turn_right_sd;
			} else {
				turnIconId = compact ? R.drawable.turn_right_ln : R.drawable.turn_right_ld;
			}
			break;
		case 4: // 4
			if (isOldStyle) {
				turnIconId = compact ? R.drawable.turn_right_sn : R.drawable.turn_right_sd;
			} else {
				turnIconId = compact ? R.drawable.turn_right_ln : R.drawable.turn_right_ld; 
			}
			break;
		case 8 : // 8
			if (isOldStyle) {
				turnIconId = compact ? R.drawable.bear_right_sn : R.drawable.bear_right_sd;
			} else {
				turnIconId = compact ? R.drawable.bear_right_ln : R.drawable.bear_right_ld;
			}
			break;
		case 16: // 16
			if (isOldStyle) {
				turnIconId = compact ? R.drawable.keep_right_sn : R.drawable.keep_right_sd;
			} else {
				turnIconId = compact ? R.drawable.keep_right_ln : R.drawable.keep_right_ld;
			}
			break;
		case 12: // 12
			if (isOldStyle) {
				turnIconId = compact ? R.drawable.merge_right_sn : R.drawable.merge_right_sd;
			} else {
				turnIconId = compact ? R.drawable.merge_right_ln : R.drawable.merge_right_ld;
			}
			break;
		case 24: // 24
		case 20: // 20
			if (isOldStyle) {
				turnIconId = compact ? R.drawable.exit_right_sn : R.drawable.exit_right_sd;
			} else {
				turnIconId = compact ? R.drawable.exit_right_ln : R.drawable.exit_right_ld;
			}
			break;
		case 28: // 28
			if (isOldStyle) {
				turnIconId = compact ? R.drawable.u_turn_sn : R.drawable.u_turn_sd;
			} else {
				turnIconId = compact ? R.drawable.u_turn_ln : R.drawable.u_turn_ld;
			}
			break;
		case 36: // 36
			// Fork, icon depends on type.
			int icon_type = roadEvent.getIconType();
			// Only icon types 7 through 10 map to a fork drawable; any other value leaves
			// turnIconId at -1.
			switch (icon_type) {
			case 7:
				if (isOldStyle) {
					turnIconId = compact ? R.drawable.fork3_1_sn : R.drawable.fork3_1_sd;
				} else {
					turnIconId = compact ? R.drawable.fork3_1_ln : R.drawable.fork3_1_ld;
				}
				break;
			case 8:
				if (isOldStyle) {
					turnIconId = compact ? R.drawable.fork3_2_sn : R.drawable.fork3_2_sd;
				} else {
					turnIconId = compact ? R.drawable.fork3_2_ln : R.drawable.fork3_2_ld;
				}
				break;
			case 9:
				if (isOldStyle) {
					turnIconId = compact ? R.drawable.fork4_1_sn : R.drawable.fork4_1_sd;
				} else {
					turnIconId = compact ? R.drawable.fork4_1_ln : R.drawable.fork4_1_ld;
				}
				break;
			case 10:
				if (isOldStyle) {
					turnIconId = compact ? R.drawable.fork4_2_sn : R.drawable.fork4_2_sd;
				} else {
					turnIconId = compact ? R.drawable.fork4_2_ln : R.drawable.fork4_2_ld;
				}
				break;

			default:
				break;

			}
			break;
		case 32:          	
			if (isOldStyle) {
				turnIconId = compact ? R.drawable.traffic_circle_sn : R.drawable.traffic_circle_sd;
			} else {
				turnIconId = compact ? R.drawable.traffic_circle_ln : R.drawable.traffic_circle_ld;
			}
			break;
		case 40: // 40
			if (isOldStyle) {
				turnIconId = compact ? R.drawable.continue_sn : R.drawable.continue_sd;
			} else {
				turnIconId = compact ? R.drawable.continue_ln : R.drawable.continue_ld;
			}
			break;
		case 60: // 60
			if (isOldStyle) {
				turnIconId = compact ? R.drawable.ferry_sn : R.drawable.ferry_sd;
			} else {
				turnIconId = compact ? R.drawable.ferry_ln : R.drawable.ferry_ld;
			}
			break;
		case 44: // 44
			if (isOldStyle) {
				turnIconId = compact ? R.drawable.destination_sn : R.drawable.destination_sd;
			} else {
				turnIconId = compact ? R.drawable.destination_ln : R.drawable.destination_ld;
			}
			break;
		case 56: // 56
			if (isOldStyle) {
				turnIconId = compact ? R.drawable.ferry_sn : R.drawable.ferry_sd;
			} else {
				turnIconId = compact ? R.drawable.ferry_ln : R.drawable.ferry_ld;
			}
			break;
		case 64: // 64
			if (isOldStyle) {
				turnIconId = compact ? R.drawable.destination_sn : R.drawable.destination_sd;
			} else {
				turnIconId = compact ? R.drawable.destination_ln : R.drawable.destination_ld;
			}
			break;
		default:
			break;

		}
		return turnIconId;
	}

	/**
	 * Values below 1024 are printed unscaled with the kilobyte label. Larger ones are divided by
	 * 1024 with truncation and get the megabyte label, so 1023 gives 1023 and 2047 gives 1.
	 */
	public static final String formatKbOrMb(final Context context, final long bytes) {
		if (bytes < 1024) {
			return bytes + " " + context.getString(R.string.GENERAL_KILOBYTE);
		} else {
			return (bytes/1024) + " " + context.getString(R.string.GENERAL_MEGABYTE);
		}
	}

	public static final String formatBytesAuto(final Context context, long bytes) {
		// formats the given size as a String in MB, KB or bytes
		float KBs = 1024;
		float MBs = KBs * KBs;
		String result;
		// Thresholds compare inclusively and the quotient is truncated: 1048576 gives 1 with the
		// megabyte label, 1536 gives 1 with the kilobyte label, and 1023 stays in bytes.
		if (bytes >= MBs) {
			result = Long.toString((long) (bytes / MBs)) + " " + context.getString(R.string.GENERAL_MEGABYTE);
		} else if (bytes >= KBs) {
			result = Long.toString((long) (bytes / KBs)) + " " + context.getString(R.string.GENERAL_KILOBYTE);
		} else {
			result = bytes + " " + context.getString(R.string.GENERAL_BYTE);
		}
		return result;
	}

	/**
	 * Keeps red, green and blue in the low 24 bits and clears the alpha byte: 0x80FF8040 gives
	 * 0x00FF8040. Masking each shifted channel with 0xff discards the sign bits that >> copies in
	 * when alpha is 0x80 or more.
	 */
	public static int stripAlpha(int argb) {
		int red = (argb >> 16 & 0xff);
		int green = (argb >> 8 & 0xff);
		int blue = (argb >> 0 & 0xff);
		return red << 16 | green << 8 | blue;
	}

	/**
	 * A speed of exactly -1 prints "-", still followed by the unit when showUnit is set. With
	 * imperial units the value is scaled by 62/100 before rounding, so 80 km/h shows as 50 (49.6
	 * rounded).
	 */
	public static String formatSpeed(Context context, float speedInKMH
			, boolean useHalfPrecision, boolean showUnit) {
		String result;
		boolean imperial = UserSettings.getInstance().isImperialUnits();
		if (speedInKMH == -1f) {
			result = "-";
		} else {
			if (imperial) {
				speedInKMH = 62f * speedInKMH / 100f;
			}
			// Below 10 one decimal is shown: 7.46 gives "7.5". A value such as 9.96 rounds to 100
			// tenths and prints "10.0".
			if (speedInKMH < 10 && useHalfPrecision) {
				int tenths = AppServices.fastMath.toIntRounded(speedInKMH*10);
				int xi = tenths / 10;
				result = xi + "." + (tenths - (xi*10));
			} else {
				result = Integer.toString(AppServices.fastMath.toIntRounded(speedInKMH));
			}
		}
		if (showUnit) {
			result += " " + (imperial ? context.getString(R.string.UNIT_MPH) : context.getString(R.string.UNIT_KMH));  
		}
		return result;
	}

	/**
	 * Same -1 handling and imperial scaling as formatSpeed, but with no decimal branch; the unit
	 * strings are read through getResources.
	 */
	public static String formatSpeedRounded(final Context context, final float speedInKMH, final boolean minus, boolean showUnit, boolean rounded) {
		String result;
		final boolean imperial = UserSettings.getInstance().isImperialUnits();
		if (speedInKMH == -1f) {
			// No speed available
			result = "-"; 
		} else {
			float val = speedInKMH;

			if (imperial) {
				val = 62f * val / 100f;
			}

			// Adding 2 before the truncating division by 5 maps 52.9 to 50 and 53 to 55, so a
			// value moves up to the next multiple once it reaches three past the lower one.
			if (rounded) {
				// round the speed to the nearest multiple of 5
				result = Integer.toString(5*(int)((val + 2) / 5));
			} else {
				result = Integer.toString(AppServices.fastMath.toIntRounded(val));
			}

		}

		if (showUnit) {
			result += " " + (imperial ?
					context.getResources().getString(R.string.UNIT_MPH) : context.getResources().getString(R.string.UNIT_KMH));  
		}

		return result;
	}

	/**
	 * Uses the date pattern that matches the locale and user settings of the given context;
	 * formatTime below does the same for time.
	 */
	public static String formatDate(Context context, Date date) {
        return android.text.format.DateFormat.getDateFormat(context).format(date);
	}

	public static String formatTime(Context context, Date date) {
        return android.text.format.DateFormat.getTimeFormat(context).format(date);
	}

	/**
	 * Types 5 and 6 share the other icon; 0 or any unlisted type gives the private car icon.
	 */
	public static int getTripTypeIconRes(int type) {
		int iconRes;
		switch (type) {
		case 1:
			iconRes = R.drawable.my_trips_car_company;
			break;
		case 2:
			iconRes = R.drawable.my_trips_walking;
			break;
		case 3:
			iconRes = R.drawable.my_trips_bike;
			break;
		case 4:
			iconRes = R.drawable.my_trips_running;
			break;
		case 5:
			iconRes = R.drawable.my_trips_other;
			break;
		case 6:
			iconRes = R.drawable.my_trips_other;
			break;			
		default:
			iconRes = R.drawable.my_trips_car_private;
			break;
		}
		return iconRes;
	}

	/**
	 * True only when an active network exists and is connected or connecting; no active network
	 * gives false.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo
				.isConnectedOrConnecting();
	}
	
	/**
	 * Sends the message to the configured server's clientlogger.jsp as a GET query on a new
	 * thread, so the caller never blocks. Any exception, including missing settings or no network,
	 * is silently dropped.
	 */
	public static void logRemotely(final String logger, final String message) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				HttpURLConnection urlConnection = null;
				try {
					final int userId = Core.getInstance().network.getKeyNumber();
					// Each query value is URL-encoded so that spaces, ampersands and other
					// reserved characters in the message or logger name cannot break the query
					// string; "UTF8" is an accepted alias of UTF-8.
					final String urlString = "http://"
							+ Core.getInstance().settings
									.getString("configServerHost")
							+ "/"
							+ Core.getInstance().settings
									.getString("configServerContext")
							+ "/clientlogger.jsp"
							+ "?message="
							+ URLEncoder.encode(message, "UTF8")
							+ "&userId="
							+ URLEncoder.encode("" + userId,
									"UTF8") + "&logger="
							+ URLEncoder.encode(logger, "UTF8");
					URL url = new URL(urlString);
					urlConnection = (HttpURLConnection) url.openConnection();
					// Asking for the input stream is what sends the request; the response body is
					// never read.
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					in.close();
				} catch (Exception e) {
					//suppress
				} finally {
					// Disconnect runs in finally, so the connection is released on failure as
					// well.
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			};
		}).start();
	}

}
