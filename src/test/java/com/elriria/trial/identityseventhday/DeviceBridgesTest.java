/*
 * Drives the vibration and motion-sensor bridges the way the page does, then checks the effect on
 * Robolectric's shadow Vibrator and SensorManager. vibrate() calls the bridge and reads back the
 * pattern the shadow Vibrator last received, so each assertion compares a page string with what
 * the device would play. The sensor tests add shadow sensors before starting the bridge, push
 * events through the shadow manager, idle the main looper and read the scripts RecordingWebView
 * collected.
 */
package com.elriria.trial.identityseventhday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 5 and 6: vibration and the motion sensor. */
public class DeviceBridgesTest extends AppTestBase {

    /**
     * Reads the pattern from the last vibrate call the shadow saw, so the result is only
     * meaningful straight after a bridge call that vibrates.
     */
    private long[] vibrate(String pattern) throws Exception {
        call(bridge("DeviceFeedbackBridge"), "vibrate", pattern);
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    @Test
    public void vibratePlaysThePagesPattern() throws Exception {
        launchAgreed();
        assertArrayEquals(new long[]{30, 60, 30}, vibrate("30,60,30"));
    }

    @Test
    public void vibrationPatternIsClampedCappedAndDefaulted() throws Exception {
        launchAgreed();
        // Traced: spaces are trimmed, "abc" becomes 0, 900 is capped to 500, -5 is clamped to 0,
        // and the list is cut after eight entries, so the trailing 4 is dropped.
        assertArrayEquals(new long[]{0, 120, 0, 500, 0, 1, 2, 3}, vibrate("0, 120, abc, 900, -5, 1, 2, 3, 4"));
        // A blank string or a lone comma yields no usable number, and the bridge plays its default
        // pattern 0, 80, 45, 110 instead.
        assertArrayEquals(new long[]{0, 80, 45, 110}, vibrate(" "));
        assertArrayEquals(new long[]{0, 80, 45, 110}, vibrate(","));
    }

    @Test
    public void sensorStartsDispatchesRotationEventsAndStops() throws Exception {
        launchAgreed();
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The rotation-vector sensor must be registered before isAvailable and start; the next
        // test shows both return false when no sensor is present.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(manager).addSensor(rotation);
        Object sensorBridge = bridge("PanoramaSensorBridge");
        assertEquals(true, call(sensorBridge, "isAvailable"));
        assertEquals(true, call(sensorBridge, "start"));
        // The bridge object itself is the registered listener, which is why it can be cast to
        // SensorEventListener here.
        assertTrue(shadowOf(manager).hasListener((SensorEventListener) sensorBridge, rotation));

        // Only the z value of the rotation vector is set, giving a turn about the vertical axis;
        // since the float nearest sin 45° is not exact, the angle lands just short of 90 degrees
        // and the check matches leading digits only.
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(rotation, new float[]{0f, 0f, 0.70710677f}).build());
        idle();
        String script = RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1);
        assertTrue(script.startsWith("window.dispatchEvent(new CustomEvent('NativePanoramaSensor'"));
        // A quarter turn about the vertical axis: azimuth -90 degrees.
        assertTrue(script, script.contains("{alpha:-89.99999"));
        // With no tilt, beta and gamma come out as negative zero, which Java formats as -0.0.
        assertTrue(script, script.endsWith(",beta:-0.0,gamma:-0.0,source:'rotation'}}));"));

        call(sensorBridge, "stop");
        idle();
        // hasListener without a sensor argument checks every sensor, so stop must unregister the
        // bridge entirely.
        assertFalse(shadowOf(manager).hasListener((SensorEventListener) sensorBridge));
    }

    @Test
    public void sensorFallsBackToAccelerometerThrottlesAndNeedsASensor() throws Exception {
        launchAgreed();
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Object sensorBridge = bridge("PanoramaSensorBridge");
        // No sensor has been added in this test, so the bridge reports itself unavailable and
        // refuses to start.
        assertEquals(false, call(sensorBridge, "isAvailable"));
        assertEquals(false, call(sensorBridge, "start"));

        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(accelerometer);
        // With only an accelerometer present, start falls back to it instead of the rotation
        // vector.
        assertEquals(true, call(sensorBridge, "start"));
        // Cleared so the size checks below count only the accelerometer events.
        RecordingWebView.scripts.clear();
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{1f, 2f, 9.5f}).build());
        // This second event arrives within the throttle window of the first and is dropped,
        // leaving one script.
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{3f, 3f, 3f}).build());
        idle();
        assertEquals(1, RecordingWebView.scripts.size());
        assertTrue(RecordingWebView.scripts.get(0).contains("{x:1.0,y:2.0,z:9.5,source:'accelerometer'}"));

        // The throttle reads the wall clock.
        Thread.sleep(40);
        // After sleeping past the window, the same event passes the throttle and a second script
        // is evaluated.
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{3f, 3f, 3f}).build());
        idle();
        assertEquals(2, RecordingWebView.scripts.size());
    }
}
