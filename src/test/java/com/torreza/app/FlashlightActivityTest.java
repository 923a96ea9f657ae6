/*
 * Robolectric tests that drive FlashlightActivity through clicks and check the light where the
 * shadows expose it: torch mode of camera "0" in the shadow CameraManager, visibility of the on
 * and off indicators, camera1 flash mode and the FLASH_MODE of camera2 requests. Each test starts
 * with a fresh back camera with flash and no controller instance. Strobe tests poll with waitFor,
 * because the blink loop runs on its own thread and posts its view changes to the main looper.
 * SDK_INT is lowered to 19 or 22 to reach the camera1 and session paths, and is reset to 35
 * afterwards.
 */
package com.torreza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {

    /** A camera1 device: parameters are handed out as copies, and a failing device throws. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Set by a test after the screen is open, so opening and reading succeed and only
         * setParameters calls made afterwards throw.
         */
        static boolean failing;

        @Implementation
        protected Camera.Parameters getParameters() {
            // Copies through the flattened string form, so editing the returned object changes the
            // camera only once it goes back through setParameters.
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                    ReflectionHelpers.ClassParameter.from(Camera.class, null));
            copy.unflatten(super.getParameters().flatten());
            return copy;
        }

        @Implementation
        protected void setParameters(Camera.Parameters params) {
            if (failing) {
                throw new RuntimeException("camera failed");
            }
            super.setParameters(params);
        }
    }

    private CameraManager manager;

    @Before
    public void setUp() throws Exception {
        manager = FlashlightStart.addBackCamera();
        // Clears the controller singleton, so getInstance builds a new one for this test's
        // activity instead of reusing one bound to an earlier test.
        ReflectionHelpers.setStaticField(FlashController.class, "instance", null);
        DeviceCamera.failing = false;
    }

    @After
    public void tearDown() {
        // Restores the default for tests that lowered SDK_INT to reach the camera1 or session
        // path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private static FlashlightActivity open(Intent intent, int... presses) {
        // setup() runs create, start, resume and visible; the ids are then clicked in the order
        // given.
        FlashlightActivity activity = Robolectric.buildActivity(FlashlightActivity.class, intent).setup().get();
        for (int id : presses) {
            press(activity, id);
        }
        return activity;
    }

    private static void press(FlashlightActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper before the test checks any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls while the blink thread runs; with 0 ms it lets a stopped loop apply its final state. */
    private static void waitFor(long settleMillis, Callable<Boolean> condition) throws Exception {
        Thread.sleep(settleMillis);
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            // Fails once five seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
            // The blink thread posts indicator changes to the main looper, which must be idled
            // before they show.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean torch() {
        return shadowOf(manager).getTorchMode("0");
    }

    private static boolean shows(FlashlightActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void powerSwitchesSteadyTorch() {
        FlashlightActivity activity = open(null, R.id.power_button);
        ToggleButton power = activity.findViewById(R.id.power_button);
        assertTrue(torch());
        assertEquals("ON", power.getText().toString());
        press(activity, R.id.power_button);
        assertFalse(torch());
        assertEquals("OFF", power.getText().toString());
    }

    @Test
    public void ledStrobeBlinksThenStopsDark() throws Exception {
        FlashlightActivity activity = open(null, R.id.type_strobe, R.id.output_led, R.id.power_button);
        // On, then off, then on again proves the LED blinks rather than staying lit.
        waitFor(0, () -> torch());
        waitFor(0, () -> !torch());
        waitFor(0, () -> torch());
        press(activity, R.id.power_button);
        // The 300 ms settle lets the loop leave its current sleep before the LED has to be dark.
        waitFor(300, () -> !torch());
    }

    @Test
    public void screenStrobeAlternatesIndicatorsThenHides() throws Exception {
        FlashlightActivity activity = open(null, R.id.type_strobe, R.id.output_screen, R.id.power_button);
        waitFor(0, () -> shows(activity, R.id.flash_on_view) && !shows(activity, R.id.flash_off_view));
        waitFor(0, () -> shows(activity, R.id.flash_off_view) && !shows(activity, R.id.flash_on_view));
        // Screen output alone never lights the LED.
        assertFalse(torch());
        press(activity, R.id.power_button);
        waitFor(300, () -> !shows(activity, R.id.flash_on_view) && !shows(activity, R.id.flash_off_view));
    }

    @Test
    public void bothOutputsStoppedWhileLitLeaveLedDark() throws Exception {
        FlashlightActivity activity = open(null, R.id.type_strobe, R.id.output_screen_and_led);
        // Lengthens the lit phase so that the stop press lands while both outputs are on.
        activity.controller.onDelay = 300L;
        press(activity, R.id.power_button);
        waitFor(0, () -> torch() && shows(activity, R.id.flash_on_view));
        press(activity, R.id.power_button);
        // Checked straight after the press with no waiting, so switching off must take effect on
        // the UI thread itself.
        assertFalse(torch());
        assertFalse(shows(activity, R.id.flash_on_view));
    }

    @Test
    public void choicesSurviveRestart() {
        ActivityController<FlashlightActivity> first = Robolectric.buildActivity(FlashlightActivity.class).setup();
        press(first.get(), R.id.type_strobe);
        press(first.get(), R.id.output_led);
        // Once the first screen is destroyed, only the saved preferences can carry the choices
        // over.
        first.pause().stop().destroy();
        FlashlightActivity second = open(null);
        assertEquals(FlashType.STROBE, second.type);
        assertEquals(FlashOutput.LED, second.output);
        assertEquals(R.id.type_strobe, ((RadioGroup) second.findViewById(R.id.type_group)).getCheckedRadioButtonId());
        assertEquals(R.id.output_led, ((RadioGroup) second.findViewById(R.id.output_group)).getCheckedRadioButtonId());
    }

    @Test
    public void widgetLaunchSwitchesLightOn() {
        // The same intent the widget sends: the LAUNCH action with launchedWidget set.
        FlashlightActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), FlashlightActivity.class)
                .setAction("LAUNCH").putExtra("launchedWidget", true));
        assertTrue(((ToggleButton) activity.findViewById(R.id.power_button)).isChecked());
        assertTrue(torch());
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void deviceFailureShowsStatus() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        FlashlightActivity activity = open(null, R.id.type_strobe, R.id.output_led);
        // Set after the camera has opened, so only the strobe's flash changes fail; the loop ends
        // and its statusMessage reaches the status text.
        DeviceCamera.failing = true;
        press(activity, R.id.power_button);
        TextView status = activity.findViewById(R.id.status_text);
        waitFor(0, () -> status.getText().length() > 0);
        assertEquals(activity.controller.statusMessage, status.getText().toString());
    }

    @Test
    public void camera2SessionCarriesTorchRequests() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        // create() only, so the session callbacks have not run yet.
        FlashlightActivity activity = Robolectric.buildActivity(FlashlightActivity.class).create().get();
        // The camera shadow builds capture requests only as the SDK it runs on (35) does.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        // Back to 22 before the press, as on a device of that level.
        press(activity, R.id.power_button);
        CaptureRequest.Builder builder = activity.controller.requestBuilder;
        // The torch shows only as FLASH_MODE on the builder that the session handed to the
        // controller.
        assertEquals(CameraMetadata.FLASH_MODE_TORCH, (int) builder.get(CaptureRequest.FLASH_MODE));
        press(activity, R.id.power_button);
        assertEquals(CameraMetadata.FLASH_MODE_OFF, (int) builder.get(CaptureRequest.FLASH_MODE));
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void camera1ParametersSwitchLedAndCameraIsReleased() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        ActivityController<FlashlightActivity> screen = Robolectric.buildActivity(FlashlightActivity.class).setup();
        // The camera opened in onCreate, read from the controller that holds it.
        Camera camera = screen.get().controller.camera;
        press(screen.get(), R.id.power_button);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        press(screen.get(), R.id.power_button);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        screen.pause().stop().destroy();
        // onDestroy releases the camera1 device.
        assertTrue(shadowOf(camera).isReleased());
    }
}
