/*
 * A Parcelable record of an originating activity's component, optional target components and a
 * lazily created extras Bundle. writeToParcel writes a presence flag before each of the three
 * fields, and readFromParcel consumes them in the same order. CREATOR rebuilds instances through
 * the package-private constructor that takes a Parcel and a byte. The match methods compare
 * ComponentNames built from a class's package name and full class name.
 */
package se.pridatra.android.client.util;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {
	
	private ComponentName activityComponent;
	private ComponentName[] targetComponents;
	private Bundle extras;

	/**
	 * The entry point ResultReceiverCreator uses. The byte argument is never read.
	 */
	ResultReceiver(Parcel in, byte dummy) {
		this(in);
	}

	private ResultReceiver(Parcel in) {
		readFromParcel(in);
	}
	
	private ResultReceiver() {
	}

	public ResultReceiver(Activity activity, Class<?>... targetActivities) {
		activityComponent = toComponent(activity.getClass());
		// With no target classes, targetComponents stays null, and matchesAnyTarget treats that as
		// no match.
		if (targetActivities.length > 0) {
			targetComponents = new ComponentName[targetActivities.length];
			for (int i = 0; i < targetActivities.length; i++) {
				targetComponents[i] = toComponent(targetActivities[i]);
			}
		}
	}

	public int describeContents() {
		return 0;
	}

	private void readFromParcel(Parcel in) {
		// Changing the field order or the flags here without changing writeToParcel the same way
		// would misread every later value in the parcel.
		if ((Boolean) in.readValue(null)) {
			activityComponent = (ComponentName) in.readParcelable(null);
		}
		if ((Boolean) in.readValue(null)) {
			Parcelable[] data = in.readParcelableArray(null);
			targetComponents = new ComponentName[data.length];
			for (int i = 0; i < data.length; i++) {
				targetComponents[i] = (ComponentName) data[i];
			}
		}
		if ((Boolean) in.readValue(null)) {
			extras = (Bundle) in.readParcelable(null);
		}
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(activityComponent != null);
		if (activityComponent != null) {
			dest.writeParcelable(activityComponent, flags);
		}
		
		dest.writeValue(targetComponents != null);
		if (targetComponents != null) {
			dest.writeParcelableArray(targetComponents, flags);
		}
		
		dest.writeValue(extras != null);
		if (extras != null) {
			dest.writeParcelable(extras, flags);
		}
	}

	/**
	 * Expects all three fields to be set. The array copy is shallow, so both instances share the
	 * ComponentName elements.
	 */
	protected Object clone() {
		ResultReceiver clone = new ResultReceiver();
		clone.activityComponent = activityComponent.clone();
		clone.targetComponents = targetComponents.clone();
		clone.extras = (Bundle) extras.clone();
		return clone;
	}

	public final Bundle getExtras() {
		if (extras == null) {
			extras = new Bundle();
		}
		return extras;
	}
	
	private static ComponentName toComponent(Class<?> clazz) {
		return new ComponentName(clazz.getPackage().getName(), clazz.getName());
	}

	public final boolean matchesActivity(Activity activity) {
		return matchesClass(activity.getClass());
	}

	public final boolean matchesClass(Class<?> clazz) {
		ComponentName c = new ComponentName(clazz.getPackage().getName(), clazz.getName());
		// compareTo returns 0 only when both the package and the class name match.
		return c.compareTo(activityComponent) == 0;
	}
	
	public final boolean matchesAnyTarget(Class<?> clazz) {
		if (targetComponents != null) {
			ComponentName c = new ComponentName(clazz.getPackage().getName(), clazz.getName());
			for (int i = 0; i < targetComponents.length; i++) {
				if (c.compareTo(targetComponents[i]) == 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	public String toString() {
		return getClass().getName() + "(" + activityComponent + ", " + targetComponents + ")";
	}

	/**
	 * Loads the class named by activityComponent, which is the originating activity. Returns null
	 * if the class cannot be found.
	 */
	public final Class<?> getTargetClass() {
		try {
			return Class.forName(activityComponent.getClassName());
		} catch (ClassNotFoundException e) {
			// unknown class: fall through and return null
		}
		return null;
	}
	
	public static final Parcelable.Creator<ResultReceiver> CREATOR = new ResultReceiverCreator();
}
