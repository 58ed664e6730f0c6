/*
 * Turns accelerometer readings into shake notifications for one listener. A caller runs initialize
 * once with a Context to look up the accelerometer and create a dim-screen wake lock. beginWork
 * then registers this object for sensor events and acquires the lock, and endWork or destroy
 * reverses both steps. Each reading reaches onSensorChanged; when its largest axis value passes
 * the threshold, it is copied into a ShakeEvent and handed to the listener. The listener can be
 * replaced at any time, and no events are delivered while it is null.
 */
package com.calvoria.mslict;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

public class ShakeManagement implements SensorEventListener
{
    /**
     * Sampling period passed to registerListener in microseconds: 40 * 1000 = 40000 us, so one
     * reading about every 40 ms, or roughly 25 per second.
     */
    private static final int AccelerometerUpdateRate = 40*1000;
    /**
     * Minimum absolute value of the largest axis reading, in the sensor's m/s^2, before a shake is
     * reported.
     */
    private static final float MOTION_THRESHOLD = 0.5f;

    private final static String TAG = "ShakeManagement";
    /**
     * Static, so it is shared by every instance; when true, both filter methods log each reading
     * at error level.
     */
    private static boolean DEBUG = false;

    public interface ShakeListener
    {
        void onShake(ShakeManagement shaker, ShakeEvent event);
    }
    /**
     * Holder for the three axis values of the reading that triggered onShake; its package-private
     * fields are filled before the listener is called.
     */
    public static class ShakeEvent
    {
        float accelerationX;
        float accelerationY;
        float accelerationZ;

        public String toString()
        {
            return "("+accelerationX + ","+accelerationY+","+accelerationZ+")";
        }
    }

    private SensorManager mSensorManager = null;
    private Sensor mAccelerometerSensor;
    /**
     * Volatile so that isWorking sees the latest value written by beginWork or endWork without
     * extra locking.
     */
    private volatile boolean mWorking;
    private ShakeListener mShakeListener;

    private PowerManager mPowerManager = null;
    /**
     * Created in initialize only when a PowerManager is available; while it stays null, beginWork
     * and endWork skip it.
     */
    private PowerManager.WakeLock mWakeLock;

    public ShakeListener getShakeListener()
    {
        return mShakeListener;
    }

    public void setShakeListener(ShakeListener listener)
    {
        mShakeListener = listener;
    }

    /**
     * Returns 0 when an accelerometer is present and -1 otherwise. It must run before beginWork,
     * which returns -1 while the sensor fields are still null.
     */
    public int initialize(Context parentCtx)
    {
        int result = 0;
        mSensorManager = (SensorManager)parentCtx.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (mSensorManager == null
            || mAccelerometerSensor == null
            )
        {
            result = -1;
            Log.e(TAG, "Device not support Accelerometer Sensor");
        }
        else
        {
            mPowerManager = (PowerManager)parentCtx.getSystemService(Context.POWER_SERVICE);
            if (mPowerManager != null)
            {
                // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while it is held; the class
                // name serves as the lock tag.
                mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getName());
            }
        }

        return result;
    }

    public void destroy()
    {
        endWork();
    }

    /**
     * Returns -1 when there is no accelerometer or registration throws; otherwise it returns 0 and
     * sets mWorking.
     */
    public int beginWork()
    {
        int result = 0;

        if (mSensorManager == null
                || mAccelerometerSensor == null
                )
        {
            result = -1;
        }
        else
        {
            try {
                mSensorManager.registerListener(this, mAccelerometerSensor, AccelerometerUpdateRate);
                // Wake lock failures are only printed, so sampling still starts and mWorking
                // becomes true even if the lock was not taken.
                if (mWakeLock != null) {
                    try {
                        // The isHeld check stops repeated beginWork calls from stacking
                        // acquisitions that the single release in endWork would not undo.
                        if (!mWakeLock.isHeld()) {
                            mWakeLock.acquire();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mWorking = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                result = -1;
            }

        }
        return result;
    }

    /**
     * Does nothing before a successful initialize; after that, mWorking is cleared even when
     * unregistering throws.
     */
    public void endWork()
    {
        if (mSensorManager == null
                || mAccelerometerSensor == null
                )
        {
            ;
        }
        else
        {
            try {
                mSensorManager.unregisterListener(this);
                if (mWakeLock != null) {
                    try {
                        if (mWakeLock.isHeld()) {
                            mWakeLock.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            mWorking = false;
        }
    }

    public boolean isWorking()
    {
        return mWorking;
    }

    /**
     * Running gravity estimate per axis; it starts at zero and is carried between calls by
     * onSensorChangedReduleGravity.
     */
    float[] mGravities = new float[]{0,0,0};
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            onSensorChangedPrimal(sensorEvent);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Tests the raw readings directly, without removing any gravity estimate.
     */
    private void onSensorChangedPrimal(SensorEvent sensorEvent)
    {
        /*
        values[0]: Acceleration minus Gx on the x-axis
        values[1]: Acceleration minus Gy on the y-axis
        values[2]: Acceleration minus Gz on the z-axis
         */
        float accelerationX = sensorEvent.values[0];
        float accelerationY = sensorEvent.values[1];
        float accelerationZ = sensorEvent.values[2];

        if (DEBUG)
        {
            Log.e(TAG, "Primal Acceleration: (" + accelerationX + ","+accelerationY+","+accelerationZ+")");
        }

        // Math.max compares signed values. For (0.2, 0.3, 0.6) the top is 0.6 and a shake fires;
        // for (-3.0, 0.1, 0.2) the top is 0.2 and nothing is sent. Math.abs only matters when all
        // three axes are negative.
        float topAcceleration = Math.max(Math.max(accelerationX, accelerationY), accelerationZ);
        if (Math.abs(topAcceleration) >= MOTION_THRESHOLD
                && mShakeListener != null)
        {
            ShakeEvent shakeEvent = new ShakeEvent();
            shakeEvent.accelerationX = accelerationX;
            shakeEvent.accelerationY = accelerationY;
            shakeEvent.accelerationZ = accelerationZ;
            mShakeListener.onShake(this, shakeEvent);
        }
    }

    /**
     * Variant that subtracts a low-pass gravity estimate before applying the same threshold test.
     */
    private void onSensorChangedReduleGravity(SensorEvent sensorEvent)
    {
        /*
        values[0]: Acceleration minus Gx on the x-axis
        values[1]: Acceleration minus Gy on the y-axis
        values[2]: Acceleration minus Gz on the z-axis
         */
        final float alpha = 0.8f;   /// constant for our filter below
        float accelerationX = sensorEvent.values[0];
        float accelerationY = sensorEvent.values[1];
        float accelerationZ = sensorEvent.values[2];

        if (DEBUG)
        {
            Log.e(TAG, "Primal Acceleration: (" + accelerationX + ","+accelerationY+","+accelerationZ+")");
        }

        // With alpha 0.8, each reading moves the estimate 20% of the way. Starting at 0 with a
        // steady 9.8 on one axis, the estimate is 1.96 after one call and 3.53 after two.
        mGravities[0] = alpha * mGravities[0] + (1 - alpha) * accelerationX;	// Isolate the force of gravity with the low-pass filter.
        mGravities[1] = alpha * mGravities[1] + (1 - alpha) * accelerationY;	// Isolate the force of gravity with the low-pass filter.
        mGravities[2] = alpha * mGravities[2] + (1 - alpha) * accelerationZ;	// Isolate the force of gravity with the low-pass filter.
        if (DEBUG)
        {
            Log.e(TAG, "Calc GravityForce: (" + mGravities[0] + "," + mGravities[1] + "," + mGravities[2] + ")");
        }
        // The result is the linear part: 9.8 - 1.96 = 7.84 on the first call of the example above.
        accelerationX = accelerationX - mGravities[0];
        accelerationY = accelerationY - mGravities[1];
        accelerationZ = accelerationZ - mGravities[2];
        if (DEBUG)
        {
            Log.e(TAG, "Calc LinearAcceleration: (" + accelerationX + "," + accelerationY + "," + accelerationZ + ")");
        }
        float topAcceleration = Math.max(Math.max(accelerationX, accelerationY), accelerationZ);
        if (DEBUG)
        {
            Log.e(TAG, "Max LinearAcceleration: [" + topAcceleration + "]");
        }
        if (Math.abs(topAcceleration) >= MOTION_THRESHOLD
                && mShakeListener != null)
        {
            ShakeEvent shakeEvent = new ShakeEvent();
            shakeEvent.accelerationX = accelerationX;
            shakeEvent.accelerationY = accelerationY;
            shakeEvent.accelerationZ = accelerationZ;
            mShakeListener.onShake(this, shakeEvent);
        }
    }

    long mFirstMovedTimeMS;
}
