/*
 * Runs the flashlight screen. At creation it reads the stored flash type and output, opens the
 * camera path that fits the API level, and hands a shared FlashController this screen's camera and
 * views. A radio choice turns the light off and is saved at once. The power toggle goes through
 * switchLight, which sets the controller's mode and then either switches the LED steadily through
 * updateFlash or starts controller.run on a new thread for the strobe. On API 21 and 22 a camera2
 * capture session is opened first and given to the controller, and onDestroy turns the light off
 * and frees the camera.
 */
package com.torreza.app;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Collections;

/**
 * Main screen: a power switch, the choice of flash type and output, and the indicators that the
 * screen output blinks. Opens the device path that FlashController drives on this API level.
 */
public class FlashlightActivity extends Activity {

    /**
     * Preference file name and the keys under which the chosen type and output are stored as enum
     * names.
     */
    static final String PREFS = "flashlight";
    static final String PREF_TYPE = "type";
    static final String PREF_OUTPUT = "output";

    /** Radio button of each FlashOutput, by ordinal. */
    private static final int[] OUTPUT_BUTTONS = {R.id.output_screen, R.id.output_led, R.id.output_screen_and_led};

    /**
     * Package-visible; the tests read controller, type and output directly.
     */
    FlashController controller;
    FlashType type;
    FlashOutput output;
    private ToggleButton powerButton;
    private TextView statusText;
    private Camera camera;
    private CameraDevice cameraDevice;
    /**
     * Thread of the current or last strobe, kept so that a new strobe can wait for it to end.
     */
    private Thread strobe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashlight);
        // Stored values are enum names, so valueOf maps them back; on first start the defaults
        // FLASHLIGHT and SCREEN apply.
        type = FlashType.valueOf(FlashPrefs.getStringPref(this, PREFS, PREF_TYPE, FlashType.FLASHLIGHT.name()));
        output = FlashOutput.valueOf(FlashPrefs.getStringPref(this, PREFS, PREF_OUTPUT, FlashOutput.SCREEN.name()));
        powerButton = findViewById(R.id.power_button);
        statusText = findViewById(R.id.status_text);
        ImageView onView = findViewById(R.id.flash_on_view);
        ImageView offView = findViewById(R.id.flash_off_view);

        // Below API 21 only the camera1 API exists, so the camera is opened here and kept until
        // onDestroy; on newer levels camera stays null.
        boolean camera2Api = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (!camera2Api) {
            camera = Camera.open();
        }
        controller = FlashController.getInstance(camera, camera2Api, output, onView, offView, this);
        // The camera1 controller outlives this screen, so it gets this screen's camera and views.
        controller.setCamera(camera);
        controller.onView = onView;
        controller.offView = offView;
        controller.activity = this;
        // Only API 21 and 22 need an open session to light the flash; the session is set up
        // through callbacks on the main looper, and onConfigured re-applies a steady light that
        // was switched on before it was ready.
        if (camera2Api && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openCaptureSession();
        }

        RadioGroup typeGroup = findViewById(R.id.type_group);
        RadioGroup outputGroup = findViewById(R.id.output_group);
        // Any type other than STROBE checks the flashlight button.
        typeGroup.check(type == FlashType.STROBE ? R.id.type_strobe : R.id.type_flashlight);
        // OUTPUT_BUTTONS is indexed by ordinal, so its order must follow the declaration order of
        // FlashOutput.
        outputGroup.check(OUTPUT_BUTTONS[output.ordinal()]);
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Unchecking fires the power listener while type still holds the old value, so the
                // running light is switched off the way it was switched on before the new type is
                // stored; if the button was already off, nothing fires.
                powerButton.setChecked(false);
                type = checkedId == R.id.type_strobe ? FlashType.STROBE : FlashType.FLASHLIGHT;
                FlashPrefs.putStringPref(FlashlightActivity.this, PREFS, PREF_TYPE, type.name());
            }
        });
        outputGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                powerButton.setChecked(false);
                // Maps the checked button id back to its output; an id that is in no slot leaves
                // output unchanged.
                for (FlashOutput candidate : FlashOutput.values()) {
                    if (OUTPUT_BUTTONS[candidate.ordinal()] == checkedId) {
                        output = candidate;
                    }
                }
                FlashPrefs.putStringPref(FlashlightActivity.this, PREFS, PREF_OUTPUT, output.name());
            }
        });
        powerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                switchLight(isChecked);
            }
        });

        // savedInstanceState is null only on a fresh start, so a screen recreated after a rotation
        // does not switch on again; setChecked fires the power listener, which calls
        // switchLight(true).
        if (savedInstanceState == null && getIntent().getBooleanExtra("launchedWidget", false)) {
            powerButton.setChecked(true);
        }
    }

    /**
     * The steady light is the LED, switched through updateFlash; the strobe blinks the chosen
     * output on its own thread until updateFlash ends it.
     */
    void switchLight(boolean on) {
        // The steady light always uses the LED, whatever output is chosen; on passes (true, false)
        // and off passes (false, true).
        if (type == FlashType.FLASHLIGHT) {
            controller.setMode(FlashOutput.LED);
            controller.updateFlash(on, !on);
        }
        else if (on) {
            // A loop still in its last sleep would blink on beside the new one.
            if (strobe != null) {
                try {
                    // Blocks the UI thread until the previous loop has returned; an interrupt just
                    // skips the wait.
                    strobe.join();
                }
                catch (InterruptedException ignored) { }
            }
            controller.setMode(output);
            // Reset before the thread starts, so the new loop begins unstopped.
            controller.stopped = false;
            strobe = new Thread(new Runnable() {
                @Override
                public void run() {
                    controller.run();
                    // Once run() returns, its status message is shown; runOnUiThread is needed
                    // because views may only be changed on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(controller.statusMessage);
                        }
                    });
                }
            });
            strobe.start();
        }
        else {
            // Strobe off: updateFlash ends the loop and darkens the output, and the strobe thread
            // then finishes by itself.
            controller.updateFlash(false, true);
        }
    }

    /**
     * camera2 before torch mode: the flash answers capture requests of an open session, so the
     * back camera with flash gets a session on a small off-screen surface.
     */
    private void openCaptureSession() {
        // Fills controller.cameraId, which openCamera below uses.
        controller.findFlashCameraId();
        // Every camera callback runs on the main looper, so onConfigured can read powerButton and
        // call switchLight directly.
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            controller.cameraManager.openCamera(controller.cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    cameraDevice = device;
                    // The off-screen texture only gives the session a target; 640 by 480 sets that
                    // target's buffer size, and nothing is displayed.
                    SurfaceTexture texture = new SurfaceTexture(0);
                    texture.setDefaultBufferSize(640, 480);
                    Surface surface = new Surface(texture);
                    try {
                        final CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(surface);
                        device.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                // Session and builder are handed over together; after this the
                                // controller can send flash requests.
                                controller.setCaptureSession(session);
                                controller.setRequestBuilder(builder);
                                // A steady light switched on before the session existed, for
                                // instance by a widget launch, is applied now; a strobe is not
                                // restarted.
                                if (powerButton.isChecked() && type == FlashType.FLASHLIGHT) {
                                    switchLight(true);
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                Log.d(FlashlightActivity.class.getSimpleName(), "Capture session not configured");
                            }
                        }, handler);
                    }
                    catch (Exception sessionError) {
                        // Errors while creating the session are only logged, and the screen keeps
                        // running.
                        Log.d(FlashlightActivity.class.getSimpleName(), "Capture session not opened", sessionError);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    // A lost or failed device is closed at once.
                    device.close();
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    device.close();
                }
            }, handler);
        }
        catch (Exception cameraError) {
            Log.d(FlashlightActivity.class.getSimpleName(), "Camera not opened", cameraError);
        }
    }

    @Override
    protected void onDestroy() {
        // Ends a running strobe before the camera it drives goes.
        controller.updateFlash(false, true);
        // camera is set only on the camera1 path, and cameraDevice only once a camera2 device has
        // opened.
        if (camera != null) {
            camera.release();
        }
        if (cameraDevice != null) {
            cameraDevice.close();
        }
        super.onDestroy();
    }
}
