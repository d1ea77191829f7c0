/*
 * Keeps a stack of ResultReceiver objects in an Intent extra so result handling can travel along a
 * chain of activities. It also has helpers for an integer activity context and for byte-serialized
 * extras. Index 0 is the top: addResultReceiver pushes there, getFirstResultReceiver reads it and
 * popResultReceiver removes it. createIntent and finishWithResults copy the sender's stack into a
 * new intent, going forward or returned as an OK result. The find methods search the stack from
 * the top by target class, and optionally by receiver class.
 */
package se.pridatra.android.client.util;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;

import se.pridatra.core.model.io.Streamable;
import se.pridatra.core.request.ProtocolWriter;

public final class ResultReceiverIntents {
	
	public static Intent createIntent(Activity sender, Class<?> targetClass) {
		Intent intent = new Intent(sender, targetClass);
		copyResultReceivers(sender.getIntent(), intent);
		return intent;
	}
	
	private static void copyResultReceivers(Intent srcIntent, Intent dstIntent) {
		ArrayList<ResultReceiver> rr = getResultReceivers(srcIntent);
		if (rr != null) {
			// A shallow clone: the new intent gets its own list holding the same receiver objects.
			putResultReceivers(dstIntent, (ArrayList<ResultReceiver>) rr.clone());
		}
	}
	
	private static ArrayList<ResultReceiver> getResultReceivers(Intent intent) {
		return intent == null ? null : intent.<ResultReceiver>getParcelableArrayListExtra("com.pridatra.extra.RESULT_RECEIVER");
	}
	
	private static void putResultReceivers(Intent intent, ArrayList<ResultReceiver> value) {
		intent.putParcelableArrayListExtra("com.pridatra.extra.RESULT_RECEIVER", value);
	}
	
	public static void addResultReceiver(Intent data, ResultReceiver result) {
		ArrayList<ResultReceiver> rr = getResultReceivers(data);
		if (rr == null) {
			rr  = new ArrayList<ResultReceiver>();
		}
		// Inserted at index 0, so the newest receiver is found first by the get, pop and find
		// methods. The list is written back because it may have just been created.
		rr.add(0, result);
		putResultReceivers(data, rr);
	}
	
	public static ResultReceiver getFirstResultReceiver(Intent data) {
		ArrayList<ResultReceiver> rr = getResultReceivers(data);
		if (rr == null || rr.size() == 0) {
			// no receiver
			return null;
		}
		return rr.get(0);
	}
	
	public static ResultReceiver popResultReceiver(Intent data) {
		ArrayList<ResultReceiver> rr = getResultReceivers(data);
		if (rr == null || rr.size() == 0) {
			// no receiver
			return null;
		}
		return rr.remove(0);
	}
	
	public static boolean hasResultReceiver(Intent data) {
		return getFirstResultReceiver(data) != null;
	}
	
	/**
	 * Returns the first receiver from the top whose targets include targetClass and, when
	 * receiverClass is non-null, whose class matches it. Returns null when nothing matches or no
	 * list is stored.
	 */
	public static ResultReceiver findResultReceiver(Intent source, Class<?> receiverClass, Class<?> targetClass) {
		ArrayList<ResultReceiver> rr = getResultReceivers(source);
		if (rr != null) {
			for (ResultReceiver r : rr) {
				if (r.matchesAnyTarget(targetClass)) {
					if (receiverClass == null || r.matchesClass(receiverClass)) {
						return r;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Keeps stack order and returns an empty array, never null, when nothing is stored or matches.
	 */
	public static ResultReceiver[] findResultReceivers(Intent source, Class<?> targetClass) {
		ArrayList<ResultReceiver> rr = getResultReceivers(source);
		if (rr == null) {
			return new ResultReceiver[0];
		}
		ArrayList<ResultReceiver> selected = new ArrayList<ResultReceiver>();
		for (ResultReceiver r : rr) {
			if (r.matchesAnyTarget(targetClass)) {
				selected.add(r);
			}
		}
		ResultReceiver[] result = new ResultReceiver[selected.size()];
		selected.toArray(result);
		return result;
	}
	
	public static void finishWithResults(Activity sender) {
		Intent intent = new Intent();
		copyResultReceivers(sender.getIntent(), intent);
		sender.setResult(Activity.RESULT_OK, intent);
		sender.finish();
	}
	
	public static void putActivityContext(Intent intent, int id) {
		intent.putExtra("com.pridatra.extra.ACTIVITY_CONTEXT", id);
	}

	/**
	 * A missing extra reads as 0, so hasActivityContext(activity, 0) is true for an activity
	 * started without a context.
	 */
	public static int getActivityContext(Activity activity) {
		return activity.getIntent().getIntExtra("com.pridatra.extra.ACTIVITY_CONTEXT", 0);
	}

	/**
	 * True only when the stored context equals the given id.
	 */
	public static boolean hasActivityContext(Activity activity, int id) {
		int contextId = activity.getIntent().getIntExtra("com.pridatra.extra.ACTIVITY_CONTEXT", 0);
		return contextId == id;
	}
	
	/**
	 * Returns false when no ids are passed.
	 */
	public static boolean isActivityContextOneOf(Activity activity, int...contexts) {
		int ctx = activity.getIntent().getIntExtra("com.pridatra.extra.ACTIVITY_CONTEXT", 0);
		for (int i = 0; i < contexts.length; i++) {
			if (ctx == contexts[i]) {
				return true;
			}
		}
		return false;
	}
	
	public static void putSerialized(Intent intent, String key, Streamable value) throws IOException {
		ProtocolWriter dest = new ProtocolWriter();
		// For a null value nothing is written before the bytes are taken, and the key is still
		// set.
		if (value != null) {
			value.write(dest);
		}
		intent.putExtra(key, dest.toByteArray());
	}
	
	public static <T> T getSerialized(Intent intent, String key, Class<T> clazz) throws IOException {
		return BundleSerializer.getStreamable(intent.getExtras(), key, clazz);
	}
	
}
