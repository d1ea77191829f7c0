/*
 * Combines accelerometer and magnetic-field readings into a device azimuth in degrees. Each event
 * stores a copy of that sensor's values. Once both sensors have values and both report accuracy
 * above LOW, a rotation matrix is built, its axes are remapped, and the first orientation angle is
 * kept in the azimuth field, in the range -180 to 180.
 */
package se.pridatra.android.client.orientation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class OrientationListener implements SensorEventListener {

	private float[] gravityValues;
	private float[] magneticValues;
	/**
	 * Starts at 0, which is SENSOR_STATUS_UNRELIABLE, so no azimuth is computed until
	 * onAccuracyChanged reports better than LOW for both sensors.
	 */
	private int accelerometerAccuracy;
	private int magneticAccuracy;
	private float azimuth = 0;

	public OrientationListener() {
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		switch (sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			accelerometerAccuracy = accuracy;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			magneticAccuracy = accuracy;
			break;
		}
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {

		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// Copied so later events cannot change the stored readings.
			gravityValues = event.values.clone();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			magneticValues = event.values.clone();
			break;
		default:
			return;
		}

		if (gravityValues == null || magneticValues == null) {
			return;
		}

		if (accelerometerAccuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW || magneticAccuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
			return;
		}

		float R[] = new float[9];
		float[] outR = new float[9];
		float[] orientation = new float[3];
		// A false result (for example in free fall) leaves the previous azimuth unchanged.
		if (SensorManager.getRotationMatrix(R, null, gravityValues, magneticValues)) {

			// Maps the device X axis onto world X and the device Y axis onto world Z before the
			// angles are read.
			SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
			SensorManager.getOrientation(outR, orientation);
			azimuth = (float) Math.toDegrees(orientation[0]);
		}
	}
}
