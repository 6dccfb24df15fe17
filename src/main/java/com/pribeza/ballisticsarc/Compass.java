/*
 * Gives the JavaScript side a compass heading and pitch from the accelerometer and the
 * magnetometer. The constructor registers the module for both sensors, and onSensorChanged keeps
 * the latest reading of each. getAzim and getPitch combine the two readings into a rotation matrix
 * on demand. Until both sensors have reported at least once, both results fall back to 0.
 */
package com.pribeza.ballisticsarc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class Compass  extends ReactContextBaseJavaModule implements SensorEventListener {

	SensorManager mSensorManager;
	Sensor mAccelerometer;
	Sensor mMagSensor;
	/**
	 * Hold the latest accelerometer and magnetometer readings; each is null until the first event
	 * of its type arrives.
	 */
	float[] mGravity;
	float[] mGeomagnetic;

	public Compass(ReactApplicationContext context) {
		super(context);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mSensorManager.registerListener(this, mAccelerometer, mSensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(this, mMagSensor, mSensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public String getName() {
		return "Compass";
	}
	@ReactMethod
	public void getMagneticAzimuth(Promise promise) {
		try {
			promise.resolve(getAzim());
		}
		catch(Exception e) {
			promise.reject(e);
		}
	}

	/**
	 * Converts the rotation matrix into an azimuth in degrees from 0 up to 360, adding a full turn
	 * to negative values, so -90 becomes 270.
	 */
	public float getAzim() {
		float azimuth = 0;
		if (mGravity != null && mGeomagnetic != null) {
			float R[] = new float[9];
			float orientation[] = new float[3];
			SensorManager.getRotationMatrix(R, null,
					mGravity, mGeomagnetic);
			SensorManager.getOrientation(R, orientation);
			azimuth = (float) Math.toDegrees(orientation[0]);
			if (azimuth < 0.0f) {
				azimuth += 360.0f;
			}
		}
		return azimuth;
	}

	/**
	 * Resolves with the pitch in radians, exactly as SensorManager.getOrientation returns it,
	 * without the conversion to degrees that the azimuth gets.
	 */
	@ReactMethod
	public void getPitch(Promise promise) {
		try {
			if (mGravity != null && mGeomagnetic != null) {
				float R[] = new float[9];
				float orientation[] = new float[3];
				SensorManager.getRotationMatrix(R, null,
						mGravity, mGeomagnetic);
				SensorManager.getOrientation(R, orientation);
				promise.resolve(orientation[1]);
			}
			else {
				promise.resolve(0);
			}
		}
		catch(Exception e) {
			promise.reject(e);
		}
	}


	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// Stores a copy of the event's values array, which the sensor framework reuses for the
		// next event.
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			mGravity = sensorEvent.values.clone();
		else if(sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			mGeomagnetic = sensorEvent.values.clone();
	}

	/**
	 * Accuracy changes are ignored, and readings are used as reported.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {

	}
}
