/*
 * Drives the strip-scan view through React Native's view-manager path under Robolectric. Setup
 * registers a shadowed back camera and an orientation sensor, builds the view from the package's
 * manager, sends the startScan command and fires the surface callbacks. Each test then feeds one
 * kind of input: NV21 preview frames, a sensor event or elapsed main-looper time. It reads the
 * "ndfEvent" events that ReactHost recorded, checking the last action and, where the scan ends,
 * that the camera the view opened has been released.
 */
package com.eldevel.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.alvorio.ControlStrategy;
import com.alvorio.core.CvType;
import com.alvorio.core.Mat;
import com.alvorio.core.Utils;
import com.eldevel.patient.alvorio.EldevelAlvorioCameraView;
import com.eldevel.patient.alvorio.EldevelAlvorioModule;
import com.eldevel.patient.alvorio.EldevelAlvorioPackage;
import com.eldevel.patient.alvorio.EldevelAlvorioView;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.ShadowArguments.class)
public class EldevelAlvorioViewTest {
    /**
     * Stands in for the React host: it hands out modules made from a package and keeps every event
     * sent to JavaScript, grouped by event name, which actions() and the tests read back.
     */
    private ReactHost host;
    /**
     * Child 0 of the scan view, taken after startScan. camera() reads the camera it opened, and
     * the tests ask it for the preview resolution.
     */
    private EldevelAlvorioCameraView cameraView;
    private SensorManager sensorManager;

    /** The scan view as React Native makes it from the package, with startScan sent and the surface ready. */
    @Before
    @SuppressWarnings("unchecked")
    public void startScan() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing before the view is created, so the scan has a
        // back camera to open once the surface exists.
        ShadowCamera.addCameraInfo(0, back);
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor has to be registered here for sendSensorEventToListeners in
        // aTiltedPhoneGetsAHint to reach the view.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));

        host = new ReactHost(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.onHostResume(activity);
        EldevelAlvorioPackage alvorioPackage = new EldevelAlvorioPackage();
        host.module(alvorioPackage, EldevelAlvorioModule.class);
        ViewManager<EldevelAlvorioView, ?> manager = alvorioPackage.createViewManagers(host).get(0);
        // Pins the manager name that JavaScript uses to find this view.
        assertEquals("RCTEldevelAlvorioView", manager.getName());
        EldevelAlvorioView view = manager.createView(1, new ThemedReactContext(host, activity), null, null, null);
        manager.receiveCommand(view, "startScan", null);

        // The cast only succeeds if startScan has put the camera view at index 0.
        cameraView = (EldevelAlvorioCameraView) view.getChildAt(0);
        // Calls surfaceCreated on each callback the view registered on its fake holder, as the
        // platform would once a surface exists. The camera is read only after this point.
        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(cameraView.getHolder());
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Keeps the "action" string of each recorded event, in the order the events were sent.
        for (Object event : host.events("ndfEvent")) actions.add(((ReadableMap) event).getString("action"));
        return actions;
    }

    private Camera camera() {
        // Reads the view's private "camera" field by reflection, so renaming that field breaks
        // these tests.
        return ReflectionHelpers.getField(cameraView, "camera");
    }

    @Test
    public void stripFramesAreReadThenRefusedWithoutTheLicence() {
        // Right after setup the only event is the start of the scan.
        assertEquals(List.of("scan_started"), actions());
        Camera camera = camera();
        int width = cameraView.getResolution().width;
        int height = cameraView.getResolution().height;
        // The view turns each frame 90 degrees clockwise: the strip is drawn upright and turned back.
        byte[] upright = StripFrames.rgba(height, width, 1, 0, 60, height - 40);
        // Mat takes rows then columns, so the upright image has width rows and height columns. For
        // example, a 640 x 480 preview gives 640 rows by 480 columns.
        Mat uprightMat = new Mat(width, height, CvType.CV_8UC4);
        uprightMat.put(0, 0, upright);
        Mat raw = new Mat();
        Utils.flip(uprightMat, raw, 1);
        // The transpose swaps the shape back to height rows by width columns, the preview's own
        // landscape layout.
        Utils.transpose(raw, raw);
        // Four bytes per RGBA pixel, so width * height * 4 bytes take the whole Mat.
        byte[] rgba = new byte[width * height * 4];
        raw.get(0, 0, rgba);
        byte[] nv21 = StripFrames.nv21(rgba, width, height);

        // Feeds the same frame ControlStrategy.FINE_FRAMES times through the shadow camera's
        // preview callback, and only the last event after that many frames is checked.
        for (int i = 0; i < ControlStrategy.FINE_FRAMES; i++) shadowOf(camera).invokePreviewCallback(nv21);

        List<Object> events = host.events("ndfEvent");
        ReadableMap last = (ReadableMap) events.get(events.size() - 1);
        assertEquals("scan_failure", last.getString("action"));
        assertEquals("不支持该试纸", last.getString("message"));
        // When the scan fails, the camera must be released as well.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void aTiltedPhoneGetsAHint() {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
                .setValues(new float[]{0, 0, 45})
                .build());
        List<Object> events = host.events("ndfEvent");
        ReadableMap hint = (ReadableMap) events.get(events.size() - 1);
        // The hint arrives as a "scanning" event with a message, not as a failure, so the scan
        // goes on.
        assertEquals("scanning", hint.getString("action"));
        assertEquals("请将手机保持水平方向", hint.getString("message"));
    }

    @Test
    public void noStripWithinSixtySecondsTimesOut() {
        // The camera is fetched before time passes so the release check applies to the one opened
        // in setup.
        Camera camera = camera();
        // Runs every main-looper task due within 61 seconds, one second past the 60-second limit,
        // so the timeout has fired before the events are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("scan_timeout", actions().get(actions().size() - 1));
        assertTrue(shadowOf(camera).isReleased());
    }
}
