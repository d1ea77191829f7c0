/*
 * Rebuilds ResultReceiver instances from a Parcel and allocates typed arrays for unmarshalling.
 */
package se.pridatra.android.client.util;

import android.os.Parcel;
import android.os.Parcelable;

final class ResultReceiverCreator implements Parcelable.Creator {
	public final Object createFromParcel(Parcel in) {
		return new ResultReceiver(in, (byte) 0);
	}

	public final Object[] newArray(int size) {
		return new ResultReceiver[size];
	}
}
