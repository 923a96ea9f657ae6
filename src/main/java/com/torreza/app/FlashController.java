/*
 * Switches one device light on and off by one of three paths: camera1 by swapping two prebuilt
 * parameter sets, camera2 capture requests below Marshmallow, and CameraManager torch mode from
 * Marshmallow on. getInstance hands out one shared controller. run() is meant for a worker thread
 * and alternates on and off phases with onDelay and offDelay sleeps, driving the light, the
 * indicator views or both according to mode. updateFlash sets stopped, which ends that loop, and
 * applies a steady state; run() then applies the final state from on as it exits. The
 * pre-Marshmallow camera2 path needs setCaptureSession and setRequestBuilder first, or switching
 * does nothing.
 */
package com.torreza.app;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

/**
 * Drives one light either through camera1 parameters or, when camera2Api is true, through camera2
 * or torch mode; run() blinks it until stopped.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FlashController implements Runnable {

    /**
     * Shared controller that getInstance either replaces or returns.
     */
    private static FlashController instance;

    /**
     * Static, so they are shared by every controller; both come from the same camera's parameters
     * and differ only in flash mode.
     */
    public static Camera.Parameters onParams;
    public static Camera.Parameters offParams;

    public volatile boolean camera2Api;
    public volatile boolean stopped = false;

    /**
     * Last state passed to setTorchMode, so turnOn and turnOff skip repeat calls; updateFlash and
     * setTorchEnabled also overwrite it, so it must match the hardware or the next switch is
     * skipped.
     */
    private boolean torchEnabled;

    public FlashOutput mode;
    /**
     * State that run() applies after its loop ends.
     */
    public volatile boolean on;

    /**
     * Milliseconds per phase; with 40 and 40 one blink cycle takes about 80 ms plus call time,
     * near 12.5 cycles per second.
     */
    public volatile long onDelay = 40L;
    public volatile long offDelay = 40L;

    /**
     * Stays empty unless run() catches a RuntimeException.
     */
    public volatile String statusMessage = "";

    /**
     * Filled lazily by findFlashCameraId on the torch-mode path.
     */
    public volatile CameraManager cameraManager;
    public volatile String cameraId;
    public volatile CaptureRequest.Builder requestBuilder;
    public volatile CameraCaptureSession captureSession;

    public Camera camera;

    public ImageView onView;
    public ImageView offView;
    public FlashlightActivity activity;
    private CameraCharacteristics characteristics;

    public FlashController(Camera c,
                           boolean camera2Api,
                           FlashOutput mode,
                           ImageView on,
                           ImageView off,
                           FlashlightActivity activity) {
        super();
        this.camera = c;
        this.camera2Api = camera2Api;
        this.mode = mode;
        this.onView = on;
        this.offView = off;
        this.activity = activity;
        // Parameters are captured only for camera1; two getParameters calls give two separate
        // objects that can hold different flash modes, and if any call throws, a set left null
        // makes hasParams false.
        if (this.camera != null && !camera2Api) {
            try {
                onParams = camera.getParameters();
                offParams = camera.getParameters();
                onParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                offParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            catch (Exception badCameraError) {
                // Prevent crash
            }
        }
    }

    public static FlashController getInstance(Camera c,
                                              boolean camera2Api,
                                              FlashOutput mode,
                                              ImageView on,
                                              ImageView off,
                                              FlashlightActivity activity) {
        // The camera2Api path builds a fresh controller on each call, replacing the shared one even
        // if a camera1 instance exists.
        if (camera2Api) {
            instance = new FlashController(null,
                    true,
                    mode,
                    on,
                    off,
                    activity);
        }
        else {
            // Once any controller exists, a camera1 request returns it unchanged and ignores the
            // new camera, mode, views and activity; for example, after a camera2 controller is
            // built, a camera1 call gets that camera2 controller back.
            if (instance == null) {
                instance = new FlashController(c,
                        false,
                        mode,
                        on,
                        off,
                        activity);
            }
        }
        return instance;
    }

    /**
     * Both are supplied only through the setters; until then the pre-Marshmallow path is a no-op.
     */
    private boolean hasSession() {
        return this.requestBuilder != null && this.captureSession != null;
    }

    private boolean hasParams() {
        return this.camera != null && onParams != null && offParams != null;
    }

    /**
     * View changes are posted to the UI thread because run() calls these from a worker thread.
     */
    private void hideIndicators() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onView.setVisibility(View.INVISIBLE);
                offView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void showOnIndicator() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onView.setVisibility(View.VISIBLE);
                offView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void showOffIndicator() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onView.setVisibility(View.INVISIBLE);
                offView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void turnOff() {
        if (camera2Api) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // MARSHMALLOW and above (torch mode)
                // Lookup happens on first use; if no suitable camera is found, cameraId stays null
                // and the exception from setTorchMode is printed and swallowed below.
                if (cameraManager == null || cameraId == null) {
                    findFlashCameraId();
                }
                try {
                    // torchEnabled guards against repeated setTorchMode calls.
                    if (torchEnabled) {
                        cameraManager.setTorchMode(cameraId, false);
                        // Cleared only after setTorchMode returns, so a failed call leaves the
                        // flag as it was.
                        torchEnabled = false;
                    }
                }
                catch(Exception torchError) {
                    torchError.printStackTrace();
                }
            }
            else { // < MARSHMALLOW (camera2)
                if (hasSession()) {
                    try {
                        requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                        // One single capture request with no callback or handler, not a repeating
                        // request.
                        captureSession.capture(requestBuilder.build(), null, null);
                    } catch (Exception turnOffError) {
                        Log.d(FlashController.class.getSimpleName(), "Error at while() turn OFF");
                    }
                }
            }
        }
        else { // camera1 parameters
            if (hasParams()) {
                camera.setParameters(offParams);
            }
        }
    }

    private void turnOn() {
        if (camera2Api) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // MARSHMALLOW and above (torch mode)
                if (cameraManager == null || cameraId == null) {
                    findFlashCameraId();
                }
                try {
                    if (!torchEnabled) {
                        cameraManager.setTorchMode(cameraId, true);
                        torchEnabled = true;
                    }
                }
                catch(Exception torchError) {
                    torchError.printStackTrace();
                }

            }
            else { // < MARSHMALLOW (camera2)
                if (hasSession()) {
                    try {
                        requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                        captureSession.capture(requestBuilder.build(), null, null);
                    }
                    catch (Exception turnOnError) {
                        Log.d(FlashController.class.getSimpleName(), "Error after while at Flash is ON");
                    }
                }
            }
        }
        else { // camera1 parameters
            if (hasParams()) {
                this.camera.setParameters(onParams);
            }
        }
    }

    /**
     * Takes the first camera whose characteristics report a flash and whose lens is not
     * front-facing; if none matches, cameraId keeps its old value. The loop variable shadows the
     * field, hence this.cameraId. Errors are printed, not thrown.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void findFlashCameraId() {
        cameraManager = (CameraManager) activity.getSystemService(FlashlightActivity.CAMERA_SERVICE);

        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                characteristics = cameraManager.getCameraCharacteristics(cameraId);
                // Check if there is flash
                if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != null && characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                    // and the camera is not front-facing
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) != null && characteristics.get(CameraCharacteristics.LENS_FACING) != CameraMetadata.LENS_FACING_FRONT) {
                        this.cameraId = cameraId;
                        break;
                    }
                }
            }
        } catch (CameraAccessException cameraAccessError) {
            cameraAccessError.printStackTrace();
        } catch (Throwable problem) {
            problem.printStackTrace();
        }
    }

    public void setCamera(Camera c) {
        this.camera = c;
    }

    public void setCaptureSession(CameraCaptureSession session) {
        this.captureSession = session;
    }

    public void setRequestBuilder(CaptureRequest.Builder b) {
        this.requestBuilder = b;
    }

    public void setMode(FlashOutput mode) {
        this.mode = mode;
    }

    /**
     * Lets callers sync the torch guard with the real hardware state.
     */
    public void setTorchEnabled(boolean enabled) {
        this.torchEnabled = enabled;
    }

    /**
     * Stops any running blink loop and then applies a steady state: LED mode switches the light,
     * other modes hide the indicators, and SCREEN_AND_LED also switches the light off.
     */
    public void updateFlash(boolean on, boolean torchEnabled) {
        // Set before switching so the torchEnabled guard in turnOn and turnOff sees the caller's
        // value; passing true with on true skips setTorchMode.
        this.torchEnabled = torchEnabled;
        this.stopped = true; // Ends the run() loop
        this.on = on;
        // Hardware is switched only for LED, or for SCREEN_AND_LED when turning off;
        // SCREEN_AND_LED with on true leaves the light as it is, and SCREEN never touches it.
        if (mode == FlashOutput.LED || (!on && mode == FlashOutput.SCREEN_AND_LED)) {
            try {
                if (this.on) {
                    turnOn();
                }
                else {
                    turnOff();
                }
            }
            catch (Exception cameraError) {
                // Don't crash
            }
        }
        if (mode != FlashOutput.LED) {
            hideIndicators();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void run() {
        // Nothing in this class resets stopped, so a new blink run needs it cleared first. Each
        // pass runs an on phase then an off phase, checking stopped before each, so a stop during
        // the on sleep skips the off phase.
        while (!stopped) {
            try {
                if (!stopped) {
                    if (mode == FlashOutput.LED) {
                        turnOn();
                    } else {
                        if (mode == FlashOutput.SCREEN) {
                            showOnIndicator();
                        } else {
                            turnOn();
                            showOnIndicator();
                        }
                    }
                    Thread.sleep(onDelay);
                }
                if (!stopped) {
                    if (mode == FlashOutput.LED) {
                        turnOff();
                    } else {
                        if (mode == FlashOutput.SCREEN) {
                            showOffIndicator();
                        } else {
                            turnOff();
                            showOffIndicator();
                        }
                    }
                    Thread.sleep(offDelay);
                }
            }
            catch (final RuntimeException flashError) {
                flashError.printStackTrace();
                stopped = true;
                statusMessage = "Error setting camera flash status. Your device may be unsupported.";
            }
            catch (InterruptedException ignored) { }
        }
        try {
            // With on true, LED mode lights the LED, while SCREEN and SCREEN_AND_LED only hide the
            // indicators and do not light the LED.
            if (on) {
                if (mode == FlashOutput.LED) {
                    turnOn();
                }
                else {
                    hideIndicators();
                }
            } else {
                // If mode uses the hardware, turn the light off
                if (mode != FlashOutput.SCREEN) {
                    turnOff();
                }
                // If it uses the screen, hide indicators
                if (mode != FlashOutput.LED) {
                    hideIndicators();
                }
            }
        }
        catch (Exception problem) {
            problem.printStackTrace();
        }
    }
}
