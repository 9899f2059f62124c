/*
 * Reads the default gyroscope and passes up to 20 rounded x, y, z samples to an AngleListener,
 * then unregisters. The constructor finds the sensor and registers this object with a requested
 * period of 500 ms. onSensorChanged sends each event straight to processAngles, except on API 31
 * and 32, where throttleSample first drops events within 500 ms of the last accepted one. Problems
 * are reported through onError with a short message.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

class GyroscopeAngleTracker implements SensorEventListener {

    interface AngleListener {
        void onAngles(double x, double y, double z);
        void onError(String err);
    }

    private SensorManager sensorManager;
    private AngleListener callback;
    /**
     * The count starts at 1 and rises after each delivery, so the check `sampleCount > 20` stops
     * listening right after the 20th callback.
     */
    private int sampleCount = 1;
    /**
     * Because this starts at zero, the first throttled event always passes the 500 ms gate.
     */
    private long lastSampleTime = 0;

    // samples are throttled on API levels 31 and 32
    private boolean needsThrottle(){
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.S || Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2;
    }

    // records an angle sample if more than half second elapsed since previous sample
    private void throttleSample(float[] values) {
        long now = System.currentTimeMillis();
        long elapsed = now - lastSampleTime;
        // For example, after a sample accepted at time t, events at t+300 and t+499 are dropped
        // and one at t+500 is accepted.
        if (elapsed < 500) return;
        lastSampleTime = now;
        processAngles(values);
    }

    void stop() {
        if (sensorManager == null) return;
        sensorManager.unregisterListener(this);
    }

    // returns double, rounded to three decimals
    private double roundTo3Decimals(double value) {
        // For example, 0.12345 becomes 123.45, rounds to 123, and returns 0.123. Math.round(-0.5)
        // is 0, so -0.0005 becomes 0.0.
        return Math.round(value * 1000.0) / 1000.0;
    }

    // returns list of gyroscope sensors
    private List<Sensor> findGyroSensors(Context context) {
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensor == null) return new ArrayList<>();
        List<Sensor> found = new ArrayList<Sensor>();
        found.add(sensor);
        return found;
    }

    // reports rounded gyroscope values and stops after 20 samples
    private void processAngles(float[] values) {
        // Any array not of length 3 is reported as an error and not counted toward the 20.
        if (values.length != 3) {
            if (callback != null) callback.onError("NULL angle");
            return;
        }
        double x = roundTo3Decimals(values[0]);
        double y = roundTo3Decimals(values[1]);
        double z = roundTo3Decimals(values[2]);
        // With no callback there is nowhere to deliver the sample, so listening stops instead.
        if (callback == null) {
            stop();
            return;
        }
        callback.onAngles(x, y, z);
        sampleCount++;
        if (sampleCount > 20) {
            stop();
        }
    }

    // registers sensor monitor with Android API
    private boolean registerSensors(SensorManager manager, List<Sensor> sensors) {
        if (manager == null) return false;
        if (sensors.size() == 0) return false;
        for (Sensor sensor : sensors) {
            if (sensor == null) return false;
            // The period is 500000 microseconds, which is only a hint, so the system may deliver
            // events more often.
            manager.registerListener(this, sensor, 500000);
        }
        return true;
    }

    // called when the gyroscope reports new values
    public void onSensorChanged(SensorEvent event) {
        // Only gyroscope events are handled. Any other sensor type is ignored.
        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) return;
        if (needsThrottle()) {
            throttleSample(event.values);
            return;
        }
        processAngles(event.values);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // constructor with context and callback for gyroscope tracking
    GyroscopeAngleTracker(Context context, AngleListener angleListener) {
        // With a null context or listener, the object stays inert and reports nothing, not even an
        // error.
        if (context == null) return;
        if (angleListener == null) return;
        try {
            callback = angleListener;
            List<Sensor> sensors = findGyroSensors(context);
            if (sensors.size() == 0) {
                // When there is no gyroscope, the error is reported and nothing is registered.
                callback.onError("NULL sensor");
                return;
            }
            // A failed registration is followed by stop, which removes any registration already
            // made, and no error is reported.
            if (!registerSensors(sensorManager, sensors)) stop();
        } catch (Exception e) {}
    }

}
