/*
 * Gives the test runs a camera to drive. addBackCamera, which FlashlightActivityTest shares,
 * registers camera "0" with a flash and returns the CameraManager that reports its torch mode.
 * start builds the real screen on top of that camera, clicks the named views, lets the looper run
 * and renders the window to an image.
 */
package com.torreza.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Starts the app on its host here, Robolectric: a back camera with flash stands in for the
 * device, FlashlightActivity is created and resumed, the views named in -Dpress (ids, comma
 * separated) are clicked in turn, and the screen is written to target/screen.png.
 * The plain test run skips it: mvn test -Dtest=FlashlightStart [-Dpress=power_button]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashlightStart {

    static CameraManager addBackCamera() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        // A back-facing camera with flash available; nothing else about it is set.
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
        // Switches the torch off so it starts in a known mode before any screen runs.
        manager.setTorchMode("0", false);
        return manager;
    }

    @Test
    public void start() throws Exception {
        CameraManager manager = addBackCamera();
        FlashlightActivity activity = Robolectric.buildActivity(FlashlightActivity.class).setup().get();
        // An unset property splits into one empty name, which is skipped below.
        for (String name : System.getProperty("press", "").split(",")) {
            if (!name.isEmpty()) {
                // getIdentifier turns the id name into its resource id in the app's package.
                activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())).performClick();
            }
        }
        // A short sleep lets a strobe thread started by a press run before the looper is idled
        // through one second of clock time.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        // Ends drawable state animations, so the image shows the final toggle state.
        screen.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("LED torch on: " + shadowOf(manager).getTorchMode("0") + "; screen written to target/screen.png");
    }
}
