package com.midavel.facetracker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher under Robolectric, the app's host here, and writes what the
 * screen shows to target/screen.png. It does only the host's part: a tablet with a front camera,
 * the camera permission granted, an ANDROID_ID, and each activity that the app asks for started.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class StartApp {

    /**
     * The device: a front camera, the camera permission granted and an ANDROID_ID.
     */
    static void prepareDevice(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo frontCamera = new Camera.CameraInfo();
        frontCamera.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        frontCamera.orientation = 270;
        ShadowCamera.addCameraInfo(0, frontCamera);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "kiosk-host");
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        prepareDevice(app);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " shown, written to " + file.getAbsolutePath());
    }
}
