/*
 * Drives FaceTrackerActivity under Robolectric through both answers to its camera permission
 * request. A denial must raise an alert, titled with the app name and carrying the no-permission
 * text, whose positive button finishes the activity. A grant must lay out the camera preview while
 * the activity also finishes and names LoginActivity as the next started activity.
 */
package com.midavel.facetracker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher and the camera permission.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private final String[] camera = {Manifest.permission.CAMERA};

    @Test
    public void aRefusedPermissionShowsADialogThatEndsTheApp() {
        FaceTrackerActivity activity = Robolectric.buildActivity(FaceTrackerActivity.class).setup().get();
        // Setup alone must already have asked for the camera; the shadow keeps the last request so
        // this can be checked before any result is delivered.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The result is delivered by a direct call, not through a system dialog, so the
        // application's granted permissions stay unchanged in this test.
        activity.onRequestPermissionsResult(2, camera, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_camera_permission), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGrantedPermissionShowsTheCameraScreenOrSignInWithoutAnAccount() {
        FaceTrackerActivity activity = Robolectric.buildActivity(FaceTrackerActivity.class).setup().get();
        // Granting in the application shadow as well as in the result array means any later
        // permission check inside the activity also sees the camera as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        activity.onRequestPermissionsResult(2, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.findViewById(R.id.preview) instanceof CameraSourcePreview);
        // Both outcomes hold at once: the preview view exists, yet the activity finishes and
        // starts LoginActivity, which on this fresh test device has no account set up.
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
