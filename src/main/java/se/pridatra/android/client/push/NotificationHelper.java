/*
 * Turns push payloads into system notifications. buildIntent maps the numeric "type" extra to the
 * activity or view intent a tap should open. showNotification builds the notification with an
 * optional big-text or big-picture style, posts it, and advances a notification id kept in the
 * "PUSH_PREFS" preferences. The id cycles through 0 to 31, so a later notification reuses the slot
 * and PendingIntent request code of the one posted 32 notifications before.
 */
package se.pridatra.android.client.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.activity.MainActivity;
import se.pridatra.android.client.activity.ShopActivity;
import se.pridatra.android.client.activity.ShopProductActivity;
import se.pridatra.android.client.activity.ShowMapActivity;

public final class NotificationHelper {

	/**
	 * Build the notification intent, this decides what happens when user clicks on the notification
	 */
	public static Intent buildIntent(Context context, Bundle bundle) {
		short type = 0; // default (show map)

		try {
			// A missing or non-numeric "type" makes parseShort throw NumberFormatException, which
			// is swallowed, leaving the map default; for example "1" selects the shop and "abc"
			// the map.
			type = Short.parseShort(bundle.getString("type"));
		} catch (NumberFormatException e) {}

		Intent intent = null;

		// Any type other than 0, 1 or 2 leaves the intent null, and showNotification then attaches
		// no tap action.
		switch (type) {
		case 0:	// show map
			intent = new Intent(context, ShowMapActivity.class);
			intent.putExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", true);
			// CLEAR_TOP closes activities above an existing map screen, so the notification brings
			// that screen back to the top instead of stacking a copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case 1:	// shop
			String category = bundle.getString("category");

			// A "category" extra opens that product category directly; without it the shop front
			// page opens.
			if (category != null) {
				intent = new Intent(context, ShopProductActivity.class);
				ShopProductActivity.putCategoryExtra(intent, category);
			} else {
				intent = new Intent(context, ShopActivity.class);
			}

			intent.putExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", true);
			break;
		case 2:	// web browser
			// For type 2 the "category" extra carries the URL. On QNX it is handed to MainActivity
			// as "blackberry_url"; elsewhere it is opened with a VIEW intent.
			if (Application.isQnx) {	// special case for BlackBerry
				intent = new Intent(context, MainActivity.class);
				intent.putExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", true);

				// category is mandatory
                intent.putExtra("blackberry_url", bundle.getString("category"));
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("category")));
				intent.putExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", true);
			}
			break;
		}

		return intent;
	}

    public static void showNotification(Context context, String subject, String message, String bigTitle, String longText, String imageUrl, String summaryText, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences settings = context.getSharedPreferences("PUSH_PREFS", Context.MODE_PRIVATE);
        int notificationId = settings.getInt("notificationID", 0);
        Notification.Builder builder;
        // From Android 8 a notification is shown only through a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("push", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "push");
        } else {
            builder = new Notification.Builder(context);
        }
        builder
                .setContentTitle(subject)
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_icon_not)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon))
                .setContentIntent((intent != null) ? PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : null)
                .setAutoCancel(true);

        // Long text takes precedence over an image, and in both styles the big title falls back to
        // the subject.
        if (longText != null) {
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);
            bigTextStyle.setBigContentTitle((bigTitle != null) ? bigTitle : subject);
            bigTextStyle.bigText(longText);

            if (summaryText != null) {
                bigTextStyle.setSummaryText(summaryText);
            }

            builder.setStyle(bigTextStyle);
        } else if (imageUrl != null) {
            Bitmap bitmap = null;

            try {
                // The image is downloaded synchronously on the calling thread; a bad URL or I/O
                // failure leaves the bitmap null and the notification stays plain.
                bitmap = BitmapFactory.decodeStream((new URL(imageUrl)).openConnection().getInputStream());
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            }

            if (bitmap != null) {
                Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle(builder);
                bigPictureStyle.setBigContentTitle((bigTitle != null) ? bigTitle : subject);
                bigPictureStyle.bigPicture(bitmap);

                if (summaryText != null) {
                    bigPictureStyle.setSummaryText(summaryText);
                }

                builder.setStyle(bigPictureStyle);
            }
        }

        Notification notification = builder.build();

        notificationManager.notify(notificationId, notification);

        SharedPreferences.Editor editor = settings.edit();
        // Wraps the id modulo 32; for example, after posting id 31 the stored value becomes 0.
        editor.putInt("notificationID", ((notificationId + 1) % 32));
        editor.commit();
    }
}
