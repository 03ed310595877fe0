/*
 * Drives workday open, pause, resume and close actions from a front camera. A tracked face passes
 * through stages: stabilizing, an optional rectangle check, capture, a gesture prompt, and a
 * comparison of the crops taken before and during the gesture. The face is then sent for
 * identification, and the visitor's returned workday status picks a bottom panel of action
 * buttons. Frames go from CameraSource through the detector and BXFaceProcessor into
 * BXFaceTracker.onUpdate, whose Task field steps the pipeline under a lock. Tracker and network
 * callbacks change views only through runOnUiThread. The fields user, frameBitmap and the two face
 * crops are shared between the tracker and the button handlers. An idle timer covers the screen
 * and stops the preview when no face shows for a while.
 */
package com.midavel.facetracker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.facetracker.account.AppAccount;
import com.midavel.facetracker.connection.Error;
import com.midavel.facetracker.connection.FaceTrackerConnection;
import com.midavel.facetracker.connection.TrackerResponse;
import com.midavel.facetracker.connection.Visitor;
import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.relinker.ReLinker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Implements WorkdayResponse so the status dispatchers below can call one handler per workday
 * state, and CameraSource.Listener so onCameraConfigured receives the preview parameters the
 * camera actually uses.
 */
public final class FaceTrackerActivity extends AppCompatActivity implements WorkdayResponse, CameraSource.Listener {

    private static final String TAG = "FaceTrackerActivity";

    /**
     * Request code passed to the Play services error dialog when the services check in initialize
     * fails.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Request code for the camera permission; onRequestPermissionsResult passes any other code on
     * to the superclass.
     */
    private static final int REQ_CODE_CAMERA = 2;

    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;

    /**
     * Name of the append-only text file that writeExternalLog creates under the shared Documents
     * directory.
     */
    private static final String LOG_FILE_NAME = "Bitrix24.Time_log.txt";

    /**
     * Requested camera preview FPS.
     */
    public static final float PREFERABLE_FPS = 24.0f;

    /**
     * Minimum size of recognizable face.
     *
     * @see FaceDetector.Builder#setMinFaceSize(float)
     */
    public static final float MIN_FACE_WIDTH = 0.190f;

    /**
     * Requested camera preview size.
     */
    public static final int PREFERABLE_WIDTH = 1280;
    public static final int PREFERABLE_HEIGHT = 720;

    /**
     * Cut a vertical ROI for Rectangles Detection
     *
     * @see Camera.Parameters#setPreviewSize(int, int)
     */
    public static final float CAPTURE_ROI_HORIZONTAL = 0.6f;

    /**
     * Gesture Protection
     */
    private GestureProtection gestureProtection = GestureProtection.GESTURE_COMPARE;
    /**
     * When true, a new face starts at CHECK_CONTOUR instead of STABILIZE, so frames must pass the
     * rectangle test before any capture.
     */
    private boolean frameProtection = true;
    public static final long DELAY_CHECK_COUNTOUR_MILLIS = 2000;
    /**
     * Frame count that decides the contour check: fakeCount rises on frames with rectangles and
     * falls on frames without, and moving past 2 either way ends the check; three clean frames in
     * a row take it from 0 to -3, below -2, and move the face on to CAPTURE.
     */
    public static final int FAME_FORGERY_SEQUANCE_SIZE = 2;

    /**
     * Gesture the visitor is asked for; chosen in CAPTURE, matched in CHECK_GESTURE, and read
     * again in SEND, where BLANK selects which crop is uploaded.
     */
    private Gesture gestureToCheck = Gesture.BLANK;
    /**
     * A face must have been tracked this long, measured from the face graphic's start time, before
     * STABILIZE or CHECK_CONTOUR act on it.
     */
    public static final long DELAY_STABILIZE_MILLIS = 500;
    /**
     * Exclusive upper bound for the random capture delay drawn in onNewItem under GESTURE_RANDOM,
     * giving 0 to 3999 ms.
     */
    public static final int CAPTURE_TIME_MAX_DELAY_MILLIS = 4000;

    /**
     * Eye-open probability below which an eye counts as closed in CHECK_GESTURE; for one-eye
     * gestures the other eye must also be above 0.7.
     */
    public static final float GESTURE_CLOSED_EYE_TRESHOLD = 0.3f;
    /**
     * Upper end of the smiling-probability range that matches the BLANK gesture, the request not
     * to smile.
     */
    public static final float GESTURE_NOT_SMILE_TRESHOLD = 0.15f;
    /**
     * Smiling probability a face must exceed to count as SMILING, both in CHECK_GESTURE and in
     * getCurrentGesture.
     */
    public static final float GESTURE_SMILE_TRESHOLD = 0.4f;

    /**
     * Minimum score from BXProtector.compareImages, inclusive, for the two face crops to be
     * accepted and sent.
     */
    public static final int CONFIDENCE_TRESHOLD = 70;

    /**
     * Stages held in BXFaceTracker.currentTask: STABILIZE or CHECK_CONTOUR, then CAPTURE,
     * CHECK_GESTURE and SEND; NONE halts processing until onNewItem or reInitTracker sets a stage
     * again.
     */
    private enum Task {NONE, STABILIZE, CHECK_CONTOUR, CAPTURE, CHECK_GESTURE, SEND}

    /**
     * How the gesture step runs: NONE goes straight from CAPTURE to SEND, GESTURE_RANDOM also
     * draws a random capture delay, and GESTURE_COMPARE switches the request to BLANK when the
     * face already smiles.
     */
    private enum GestureProtection {NONE, GESTURE_ONLY, GESTURE_RANDOM, GESTURE_COMPARE}

    private enum CaptureTime {PRE_GESTURE, ON_GESTURE, POST_GESTURE}

    /**
     * MIXED comes only from getCurrentGesture, for poses such as smiling with an eye closed, and
     * has neither a prompt text nor a match rule.
     */
    private enum Gesture {BLANK, SMILING, CLOSED_RIGHT_EYE, CLOSED_LEFT_EYE, CLOSED_BOTH_EYES, MIXED}

    /**
     * Optional intent extras read in initialize: the company name shown on screen and whether the
     * logo stub view is visible.
     */
    public static final String EXTRA_COMPANY_NAME = "extra_company_name";
    public static final String EXTRA_USE_LOGO24 = "extra_use_logo24";

    /**
     * Both are replaced on every createCameraSource call, so they always refer to the pair bound
     * to the current camera source.
     */
    private BXFaceTracker tracker;
    private BXFaceProcessor processor;

    /**
     * Null until initialize runs; startCameraSource sets it back to null when starting the preview
     * fails.
     */
    private CameraSource mCameraSource = null;

    private CameraSourcePreview mPreview = null;
    private GraphicOverlay mGraphicOverlay = null;
    private FrameLayout bottomContainer;
    private FrameLayout expiredFrame;
    private ViewGroup rootView;
    private View idleScreen;
    private TextView messageField;

    /**
     * Preview size from onCameraConfigured, used to read the raw frame buffer in the contour
     * check.
     */
    private int previewWidth;
    private int previewHeight;

    private ImageView facePreview;
    /**
     * frameBitmap is the whole rotated frame from the last CAPTURE, re-encoded at JPEG quality 20
     * and attached to every workday command; faceBeforeCheck and faceOnCheck are the face crops
     * taken before and during the gesture.
     */
    private Bitmap frameBitmap;
    private Bitmap faceBeforeCheck;
    private Bitmap faceOnCheck;

    private CaptureTime captureTime;
    /**
     * Bound to the looper of the thread that constructs the activity; onNewItem and onDone clear
     * all of its pending callbacks.
     */
    private Handler captureHandler = new Handler();
    private Random random = new Random();

    /**
     * Collects diagnostics for the current attempt, such as the client matching score; replaced by
     * an empty builder after each parsed identify reply.
     */
    private StringBuilder externalLog = new StringBuilder();

    /**
     * Runs idleRunnable on the main looper; onResume, onNewItem and onDone remove the pending run
     * before posting a new one.
     */
    private Handler idleHandler = new Handler(Looper.getMainLooper());
    /**
     * Time without a tracked face before the idle cover appears: onDone starts this countdown and
     * onNewItem cancels it.
     */
    public static final long IDLE_DELAY_MILLIS = 15000;

    public static final long IDLE_FADE_ANIMATION_MILLIS = 300;
    /**
     * Fades the idle cover in and stops the camera preview only in the end action, so the preview
     * keeps running until the cover is fully opaque.
     */
    private Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            idleScreen.setVisibility(View.VISIBLE);
            idleScreen.animate()
                    .alpha(1)
                    .setDuration(IDLE_FADE_ANIMATION_MILLIS)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (mPreview != null) mPreview.stop();
                        }
                    })
                    .start();
        }
    };

    /**
     * The visitor from the last identify reply; reInitTracker and onDone clear it, and the workday
     * panels add nothing while it is null.
     */
    private FaceTrackerConnection connection;
    private Visitor user;


    /**
     * Crashlytics is registered first; the rest of setup happens in initialize, which runs here if
     * the camera permission is already held, or later from onRequestPermissionsResult once it is
     * granted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        int rc = ContextCompat.checkSelfPermission(this, CAMERA_PERMISSION);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            initialize();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{CAMERA_PERMISSION},
                    REQ_CODE_CAMERA);
        }
    }

    /**
     * A started workday only clears the bottom panel.
     */
    @Override
    public void onWorkdayStarted() {
        resetInterface();
    }

    /**
     * Shows the open-day panel; End sends closeWorkday and Pause sends pauseWorkday for the
     * identified visitor with the captured frame, and the replies go through setStandardCallback
     * to processAction.
     */
    @Override
    public void onWorkdayOpened() {
        final View stateView = LayoutInflater.from(this).inflate(R.layout.state_opened, bottomContainer, false);
        final View endButton = stateView.findViewById(R.id.end_button);
        final View pauseButton = stateView.findViewById(R.id.pause_button);
        final TextView userName = stateView.findViewById(R.id.user_name);
        final TextView userTitle = stateView.findViewById(R.id.user_title);
        final TextView workTime = stateView.findViewById(R.id.work_time);
        // resetInterface has to run before the addView below; called on the UI thread its runnable
        // executes at once, so the old panel is gone before the new one is attached.
        resetInterface();

        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wait panel replaces these buttons before the request goes out, so they
                // cannot be tapped again while it runs.
                showWaitScreen();
                connection.closeWorkday(user.id, frameBitmap, setStandardCallback());
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWaitScreen();
                connection.pauseWorkday(user.id, frameBitmap, setStandardCallback());
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The panel is attached only when a visitor is present; with user null the area
                // stays empty after resetInterface.
                if (user != null) {
                    userName.setText(user.getFullName());
                    userTitle.setText(user.getWorkPosition());
                    workTime.setText(resolveWorkdayTime(user.workday_duration));
                    bottomContainer.addView(stateView);
                }
            }
        });
    }

    /**
     * Paused-day panel: End closes the day and Resume sends reopenWorkday, with the pause duration
     * shown beside the work time.
     */
    @Override
    public void onWorkdayPaused() {
        final View stateView = LayoutInflater.from(this).inflate(R.layout.state_paused, bottomContainer, false);
        final View endButton = stateView.findViewById(R.id.end_button);
        final View resumeButton = stateView.findViewById(R.id.resume_button);
        final TextView userName = stateView.findViewById(R.id.user_name);
        final TextView userTitle = stateView.findViewById(R.id.user_title);
        final TextView workTime = stateView.findViewById(R.id.work_time);
        final TextView pauseTime = stateView.findViewById(R.id.pause_time);
        resetInterface();

        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWaitScreen();
                connection.closeWorkday(user.id, frameBitmap, setStandardCallback());
            }
        });
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWaitScreen();
                connection.reopenWorkday(user.id, frameBitmap, setStandardCallback());
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (user != null) {
                    userName.setText(user.getFullName());
                    userTitle.setText(user.getWorkPosition());
                    workTime.setText(resolveWorkdayTime(user.workday_duration));
                    // The pause is also shown as hours and minutes; 5400 seconds gives 1 hour and
                    // 90 - 60 = 30 minutes, printed as 01:30.
                    pauseTime.setText(resolveWorkdayTime(user.workday_pause_duration));
                    bottomContainer.addView(stateView);
                }
            }
        });
    }

    /**
     * Closed-day panel: the start button reopens the day when the visitor's open action is
     * ACTION_DAY_REOPEN and opens a new one otherwise, and the same test picks its label.
     */
    @Override
    public void onWorkdayClosed() {
        final View stateView = LayoutInflater.from(this).inflate(R.layout.state_closed, bottomContainer, false);
        final TextView startButton = stateView.findViewById(R.id.start_button);
        final TextView userNameView = stateView.findViewById(R.id.user_name);
        final TextView userTitleView = stateView.findViewById(R.id.user_title);
        resetInterface();

        startButton.setOnClickListener((View v) -> {
            showWaitScreen();
            if (user != null) {
                // isResumeClosedDayAvailable reads from user, so it is only called inside the null
                // check.
                if (isResumeClosedDayAvailable()) {
                    connection.reopenWorkday(user.id, frameBitmap, setStandardCallback());
                } else {
                    connection.openWorkday(user.id, frameBitmap, setStandardCallback());

                }
            }
        });

        runOnUiThread(() -> {
            if (user != null) {
                startButton.setText(getString(isResumeClosedDayAvailable() ? R.string.resume_workday_button : R.string.start_workday_button));
                userNameView.setText(user.getFullName());
                userTitleView.setText(user.getWorkPosition());
                bottomContainer.addView(stateView);
            }
        });
    }

    /**
     * Expired-day form shown over the camera view: processing and the idle timer are paused until
     * closeExpiredView restores them, and End sends closeExpiredWorkday with the chosen close time
     * and reason.
     */
    @Override
    public void onWorkdayExpired() {
        // Inflated into expiredFrame rather than bottomContainer, so the resetInterface call below
        // clears only the panel beneath the form.
        final View stateView = LayoutInflater.from(this).inflate(R.layout.state_expired, expiredFrame, false);
        final View progressStub = stateView.findViewById(R.id.progress_stub);

        final TextView title = stateView.findViewById(R.id.expired_title);
        final StyledDialogSpinner reasonSpinner = stateView.findViewById(R.id.reason_spinner);
        final TimeDialogSpinner timeSpinner = stateView.findViewById(R.id.time_spinner);
        final FrameLayout expiredProgressContainer = stateView.findViewById(R.id.expired_progress_container);
        final ProgressBar expiredProgress = stateView.findViewById(R.id.expired_progress);
        final TextView endButton = stateView.findViewById(R.id.end_button);
        final View cancelButton = stateView.findViewById(R.id.cancel_button);

        resetInterface();

        // Deactivates the processor while the form is open; closeExpiredView is the call that
        // activates it again.
        processor.setActive(false);
        idleHandler.removeCallbacks(idleRunnable);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Greys out End and shows the progress container while the request runs;
                // progressStub is made clickable at the same moment.
                endButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_text_disabled, null));
                expiredProgressContainer.setVisibility(View.VISIBLE);
                progressStub.setClickable(true);
                connection.closeExpiredWorkday(user.id,
                        timeSpinner.getTimestamp(),
                        reasonSpinner.getValueId(),
                        frameBitmap,
                        new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                // A transport failure closes the form without restarting the
                                // pipeline; showError then restarts it after 2 s.
                                closeExpiredView(false);
                                showError(getString(R.string.error_connection));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    TrackerResponse trackerResponse;
                                    try {
                                        // A body that parses to null is turned into a
                                        // JsonSyntaxException so it takes the bad-response path;
                                        // the finally block closes the response on every branch,
                                        // including that early return.
                                        trackerResponse = new Gson().fromJson(response.body().charStream(), TrackerResponse.class);
                                        if (trackerResponse == null) throw new JsonSyntaxException("Empty body");
                                    } catch (JsonSyntaxException | JsonIOException e) {
                                        closeExpiredView(false);
                                        showError(getString(R.string.error_bad_response));
                                        return;
                                    } finally {
                                        response.close();
                                    }

                                    // An auth error is checked before the action field: the
                                    // account is removed and the login screen opened.
                                    if (trackerResponse.error != null && TextUtils.equals(Error.CODE_AUTH_ERROR, trackerResponse.error.code))
                                        processAuthError();

                                    else if (TrackerResponse.ACTION_ERROR.equalsIgnoreCase(trackerResponse.action)) {
                                        closeExpiredView(false);
                                        showError(trackerResponse.error.msg);
                                    } else {
                                        closeExpiredView(false);
                                        // The reply's action string is matched against the Visitor
                                        // status constants to choose the next panel.
                                        processUserStatus(trackerResponse.action);
                                    }

                                } else {
                                    response.close();
                                    // A non-success HTTP status closes the form and restarts the
                                    // pipeline through reInitTracker, with no message shown.
                                    closeExpiredView(true);
                                }
                            }
                        });
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also restarts the pipeline, so the visitor has to be identified again.
                closeExpiredView(true);
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reason spinner is filled from the visitor's expired-day reasons, and the
                // time spinner from workday_expired_start and
                // workday_expired_predicted_close_time.
                reasonSpinner.initAdapter(user.getWorkdayExpiredReasonsString());
                timeSpinner.init(user.workday_expired_start, user.workday_expired_predicted_close_time);
                // Greets by the short name and falls back to the full name when getName returns an
                // empty string.
                String name = !(user.getName().isEmpty()) ? user.getName() : user.getFullName();

                title.setText(String.format(getString(R.string.expired_title), name));
                // mutate gives this ProgressBar its own drawable state, so the white tint does not
                // spread to other views sharing the same drawable.
                expiredProgress.getIndeterminateDrawable().mutate().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.white_text, null),
                        PorterDuff.Mode.SRC_ATOP);
                expiredFrame.addView(stateView);
            }
        });
    }

    /**
     * Removes the expired form and turns processing and the idle countdown back on; with
     * isNewCapture it also clears the visitor and restarts the pipeline at STABILIZE.
     */
    private void closeExpiredView(boolean isNewCapture) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processor.setActive(true);
                idleHandler.postDelayed(idleRunnable, IDLE_DELAY_MILLIS);
                expiredFrame.removeAllViews();
                if (isNewCapture) reInitTracker();

            }
        });

    }

    /**
     * Builds a task that paints the colon white on each run and grey 200 ms later, one blink per
     * run; seconds is fixed when the task is created, so the digits stay the same between runs.
     */
    private TimerTask blinkTimeColon(TextView textView, long seconds) {
        int colorWhite = ResourcesCompat.getColor(this.getResources(), R.color.white_text, null);
        int colorGrey = ResourcesCompat.getColor(this.getResources(), R.color.grey_background, null);

        return new TimerTask() {
            @Override
            public void run() {
                FaceTrackerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setText(createBlinkingText(seconds, colorWhite), TextView.BufferType.SPANNABLE);
                    }
                });

                // The grey step is posted to the main looper because a TimerTask runs on its
                // Timer's background thread.
                new Handler(Looper.getMainLooper())
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                textView.setText(createBlinkingText(seconds, colorGrey), TextView.BufferType.SPANNABLE);
                            }
                        }, 200);
            }
        };

    }

    /**
     * Rebuilds the HH:MM text from resolveWorkdayTime as three spans so only the colon takes
     * colonColor; 3725 seconds splits into 01, the colon and 02.
     */
    private SpannableStringBuilder createBlinkingText(long seconds, int colonColor) {
        int colorWhite = ResourcesCompat.getColor(this.getResources(), R.color.white_text, null);
        String time = resolveWorkdayTime(seconds);
        String[] units = time.split(":");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString hours = new SpannableString(units[0]);
        hours.setSpan(new ForegroundColorSpan(colorWhite), 0, hours.length(), 0);
        builder.append(hours);
        SpannableString colon = new SpannableString(":");
        colon.setSpan(new ForegroundColorSpan(colonColor), 0, colon.length(), 0);
        builder.append(colon);
        SpannableString minutes = new SpannableString(units[1]);
        minutes.setSpan(new ForegroundColorSpan(colorWhite), 0, minutes.length(), 0);
        builder.append(minutes);
        return builder;
    }


    /**
     * Replaces the bottom panel with a tinted progress bar; the view is inflated on the calling
     * thread and attached on the UI thread.
     */
    private void showWaitScreen() {
        final View stateView = LayoutInflater.from(this).inflate(R.layout.state_progress, bottomContainer, false);
        final ProgressBar progressBar = stateView.findViewById(R.id.progress);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetInterface();
                progressBar.getIndeterminateDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.dark_text, null), PorterDuff.Mode.MULTIPLY);
                bottomContainer.addView(stateView);
            }
        });
    }

    /**
     * Shows the network-unavailable panel; unlike showError, it schedules no restart of the
     * pipeline.
     */
    private void showConnectionAbsent() {
        final View stateView = LayoutInflater.from(this).inflate(R.layout.state_error, bottomContainer, false);
        final TextView text = stateView.findViewById(R.id.status);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetInterface();
                text.setText(getString(R.string.error_network_is_unavailable));
                bottomContainer.addView(stateView);
            }
        });
    }

    /**
     * Shows message in the error panel, then calls reInitTracker after 2000 ms, which clears the
     * visitor and the panel; an error at t = 0 stays on screen until t = 2 s.
     */
    private void showError(final String message) {
        final View stateView = LayoutInflater.from(this).inflate(R.layout.state_error, bottomContainer, false);
        final TextView text = stateView.findViewById(R.id.status);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetInterface();
                text.setText(message);
                bottomContainer.addView(stateView);
            }
        });
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reInitTracker();
                    }
                }, 2000);
    }

    /**
     * Shown after a successful close command: the closed-day layout with the visitor's name and
     * position.
     */
    private void showUserCloseWorkday() {
        final View stateView = LayoutInflater.from(this).inflate(R.layout.state_user_close_day, bottomContainer, false);
        final TextView userName = stateView.findViewById(R.id.user_name);
        final TextView userTitle = stateView.findViewById(R.id.user_title);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (user != null) {
                    resetInterface();
                    userName.setText(user.getFullName());
                    userTitle.setText(user.getWorkPosition());
                    bottomContainer.addView(stateView);
                }
            }
        });
    }

    /**
     * Setup that runs once the camera permission is held: loads the OpenCV native libraries, binds
     * views, applies the intent extras, adds the idle cover, creates the connection and builds the
     * camera source. The camera itself is started later, by onResume.
     */
    private void initialize() {
        setContentView(R.layout.main_layout);

        ReLinker.Logger logger = new ReLinker.Logger() {
            @Override
            public void log(String s) {
                Log.v("ReLinker", s + "");
            }
        };
        // Each library is loaded with its dependencies resolved recursively; a load failure is
        // only logged, and setup carries on.
        try {
            ReLinker.log(logger).recursively().loadLibrary(this, "jniopencv_core");
            ReLinker.log(logger).recursively().loadLibrary(this, "opencv_core");
            ReLinker.log(logger).recursively().loadLibrary(this, "jniopencv_imgcodecs");
            ReLinker.log(logger).recursively().loadLibrary(this, "opencv_imgcodecs");
            ReLinker.log(logger).recursively().loadLibrary(this, "jniopencv_imgproc");
            ReLinker.log(logger).recursively().loadLibrary(this, "opencv_imgproc");

        } catch (UnsatisfiedLinkError e) {
            Log.e("ReLinker", "Failed to load native library: " + e.getMessage());
        }

        rootView = findViewById(R.id.rootView);
        mPreview = findViewById(R.id.preview);
        mGraphicOverlay = findViewById(R.id.faceOverlay);
        bottomContainer = findViewById(R.id.bottom_container);
        expiredFrame = findViewById(R.id.expired_frame);
        facePreview = findViewById(R.id.image_face_preview);
        messageField = findViewById(R.id.message_field);

        TextView companyName = findViewById(R.id.company_name);
        View logoTimeStub = findViewById(R.id.logo_time_stub);

        // Without any extras, the layout's own company text and logo visibility stay; with a
        // bundle, a missing name falls back to company_stub and the logo stub is visible by
        // default.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            companyName.setText(data.getString(EXTRA_COMPANY_NAME, getString(R.string.company_stub)));
            logoTimeStub.setVisibility(data.getBoolean(EXTRA_USE_LOGO24, true) ? View.VISIBLE : View.GONE);
        }

        // Added last to rootView, so the idle cover is drawn above the other children;
        // idleRunnable and onIdleScreenClick show and hide it.
        idleScreen = LayoutInflater.from(this).inflate(R.layout.idle_layout, rootView, false);
        rootView.addView(idleScreen);

        connection = new FaceTrackerConnection(getApplicationContext());

        // When Play services are missing or need an update an error dialog is shown, but setup
        // still continues.
        int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (rc != ConnectionResult.SUCCESS)
            GoogleApiAvailability.getInstance().getErrorDialog(this, rc, RC_HANDLE_GMS).show();

        mCameraSource = createCameraSource(getApplicationContext());

    }

    /**
     * With true only the layout flags are set, so content extends under the system bars; with
     * false the navigation and status bars are also hidden, in immersive low-profile mode.
     */
    private void setSystemUIVisibility(boolean visible) {
        View decorView = getWindow().getDecorView();
        if (visible) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * With a stored account, starts the camera and, only if that worked, restarts the idle
     * countdown and the pipeline; without an account it opens the login screen and finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (AppAccount.isAccountExisted(getApplicationContext())) {
            if (startCameraSource()) {
                // Removing before posting keeps repeated resumes from stacking idle countdowns.
                idleHandler.removeCallbacks(idleRunnable);
                idleHandler.postDelayed(idleRunnable, IDLE_DELAY_MILLIS);
                reInitTracker();
            }
        } else openLoginForm();

    }

    /**
     * Cancels the idle countdown and stops the preview while the activity is hidden; onResume
     * starts both again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        idleHandler.removeCallbacks(idleRunnable);
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    /**
     * Only REQ_CODE_CAMERA is handled here; a grant runs initialize, and a denial shows a dialog
     * whose OK button finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQ_CODE_CAMERA) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initialize();
            return;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name)
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Rebuilds the camera stack for the new configuration: the old preview is released, and a new
     * camera source with its own detector, tracker and processor is created and started. The idle
     * cover is inflated again, pending requests are cancelled, and the pipeline restarts.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPreview != null) {
            mPreview.release();
            mCameraSource = createCameraSource(getApplicationContext());
            startCameraSource();
        }

        // The cover is re-inflated from current resources, so its visibility comes from
        // idle_layout, not from the cover it replaces.
        rootView.removeView(idleScreen);
        idleScreen = LayoutInflater.from(this).inflate(R.layout.idle_layout, rootView, false);
        rootView.addView(idleScreen);

        if (connection != null) connection.cancel();
        reInitTracker();
    }

    /**
     * Builds the detector, tracker and processor, then the camera source, and stores the tracker
     * and processor in their fields as a side effect. All classifications are enabled because the
     * gesture checks read smile and eye-open probabilities, and tracking keeps face ids across
     * frames for onNewItem and onDone.
     */
    @NonNull
    private CameraSource createCameraSource(Context context) {


        // A face detector is created to detect faces.  The detector will be used to detect faces and corresponding landmarks,
        // such as eyes, nose, and mouth, in each video frame.
        BXFaceDetector detector = new BXFaceDetector.Builder(context)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setMinFaceSize(MIN_FACE_WIDTH)
                .setTrackingEnabled(true)
                .build();

        tracker = new BXFaceTracker(mGraphicOverlay);
        processor = new BXFaceProcessor.Builder(detector, tracker)
                .setMaxGapFrames(6)
                .build();
        // The detector passes its results on through this processor, so it is attached before the
        // camera source is built around the detector.
        detector.setProcessor(processor);

        // Requests 1280x720 at 24 fps from the front camera; the size actually used is read back
        // in onCameraConfigured.
        return new CameraSource.Builder(context, detector)
                .setRequestedPreviewSize(PREFERABLE_WIDTH, PREFERABLE_HEIGHT)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)
                .setRequestedFps(PREFERABLE_FPS)
                .setListener(this)
                .build();
    }

    @Override
    public void onCameraConfigured(Camera.Parameters params) {
        // Landscape means the display is wider than it is tall.
        boolean isOrientationLandscape = getWindowManager().getDefaultDisplay().getWidth() > getWindowManager().getDefaultDisplay().getHeight();

        previewWidth = params.getPreviewSize().width;
        previewHeight = params.getPreviewSize().height;

        // Central ROI: equal margins cut from both sides of the preview
        int margin = (int) (previewWidth * (1 - CAPTURE_ROI_HORIZONTAL) / 2);
        // For a 1280-pixel preview the margin is 1280 * 0.4 / 2 = 256, so the processor's range
        // runs from x = 256 to 1024, the middle 60% of the width.
        processor.setRoiHorizintal(margin, previewWidth - margin);
        processor.setOrientationLandscape(isOrientationLandscape);
    }

    /**
     * Returns true only if the preview started; an IOException releases the source and nulls it,
     * so later calls return false until createCameraSource runs again.
     */
    private boolean startCameraSource() {

        boolean cameraStarted = false;

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
                cameraStarted = true;
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }

        return cameraStarted;
    }

    /**
     * Turns an NV21 preview buffer into an upright bitmap: the buffer's backing array is wrapped
     * as a YuvImage of the current preview size, encoded to JPEG at quality 80, decoded, and
     * rotated by the camera rotation. Returns null without a camera source.
     */
    private Bitmap capture(ByteBuffer buffer) {
        if (mCameraSource == null) return null;

        final int width = mCameraSource.getPreviewSize().getWidth();
        final int height = mCameraSource.getPreviewSize().getHeight();
        // buffer.array() needs a heap buffer with an accessible array; the duplicate() passed in
        // by callers shares that same array.
        YuvImage yuvimage = new YuvImage(
                buffer.array(),
                ImageFormat.NV21,
                width,
                height,
                null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        yuvimage.compressToJpeg(new Rect(0, 0, width, height), 80, baos);
        byte[] jpegArray = baos.toByteArray();
        Bitmap bitimage = BitmapFactory.decodeByteArray(jpegArray, 0, jpegArray.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(mCameraSource.getCameraRotation());

        // For a rotation of 90 or 270 degrees the result's width and height are swapped relative
        // to the preview size.
        return Bitmap.createBitmap(bitimage,
                0,
                0,
                bitimage.getWidth(),
                bitimage.getHeight(),
                matrix, true);
    }

    /**
     * Crops a rectangle kept inside the bitmap: negative origins become 0, and the size is cut at
     * the right and bottom edges; for a bitmap 720 pixels wide, x = 600 and w = 200 give a width
     * of 720 - 600 = 120.
     */
    private Bitmap getSubimage(Bitmap bitmap, int x, int y, int w, int h) {
        if (y < 0) y = 0;
        if (x < 0) x = 0;

        return Bitmap.createBitmap(bitmap,
                x,
                y,
                (x + w) < bitmap.getWidth() ? w : bitmap.getWidth() - x,
                (y + h) < bitmap.getHeight() ? h : bitmap.getHeight() - y);
    }

    /**
     * Round-trips the bitmap through JPEG at the given quality and decodes it again, so the
     * returned bitmap carries that compression loss.
     */
    private Bitmap compressBitmap(Bitmap b, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
    }


    /**
     * Sends the face crop to connection.identify and shows the wait panel while the network is up;
     * without a network it only shows the connection-absent panel.
     */
    private void sendRequest(final Bitmap bitmap) {
        if (FaceTrackerConnection.isConnectionAvailable(getApplicationContext())) {
            showWaitScreen();
            connection.identify(bitmap, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    showError(getString(R.string.error_connection));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Every response, successful or not, first slides the gesture prompt away.
                    animateTextMessage(false);
                    if (response.isSuccessful()) {
                        TrackerResponse trackerResponse;
                        try {
                            trackerResponse = new Gson().fromJson(response.body().charStream(), TrackerResponse.class);
                            if (trackerResponse == null) throw new JsonSyntaxException("Empty body");
                        } catch (JsonSyntaxException | JsonIOException e) {
                            showError(getString(R.string.error_bad_response));
                            return;
                        } finally {
                            response.close();
                        }

                        if (trackerResponse.error != null && TextUtils.equals(Error.CODE_AUTH_ERROR, trackerResponse.error.code))
                            processAuthError();

                        else if (TrackerResponse.ACTION_ERROR.equalsIgnoreCase(trackerResponse.action))
                            showError(trackerResponse.error.msg);

                        else {
                            // The returned visitor becomes the shared user that the panels and
                            // their buttons read, and its workday status picks the panel.
                            user = trackerResponse.visitor;
                            processUserStatus(user.getWorkdayStatus());
                            Log.d(TAG, trackerResponse.toString());
                        }
                        // Diagnostics are discarded after any reply that parsed, whichever branch
                        // handled it.
                        externalLog = new StringBuilder();
                    } else {
                        response.close();
                        showError(getString(R.string.error_bad_response));
                    }
                }
            });
        } else showConnectionAbsent();

    }

    /**
     * Builds a new callback for the open, pause, reopen and close commands: transport failures
     * show error_connection, parse and HTTP failures show error_bad_response, and a parsed action
     * goes to processAction.
     */
    private Callback setStandardCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showError(getString(R.string.error_connection));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    TrackerResponse trackerResponse;
                    try {
                        trackerResponse = new Gson().fromJson(response.body().charStream(), TrackerResponse.class);
                        if (trackerResponse == null) throw new JsonSyntaxException("Empty body");
                    } catch (JsonSyntaxException | JsonIOException e) {
                        showError(getString(R.string.error_bad_response));
                        return;
                    } finally {
                        response.close();
                    }
                    if (trackerResponse.error != null && TextUtils.equals(Error.CODE_AUTH_ERROR, trackerResponse.error.code))
                        processAuthError();
                    else if (TrackerResponse.ACTION_ERROR.equalsIgnoreCase(trackerResponse.action))
                        showError(trackerResponse.error.msg);
                    else
                        processAction(trackerResponse.action);

                } else {
                    response.close();
                    showError(getString(R.string.error_bad_response));
                }
            }
        };
    }


    /**
     * Maps a command's returned action, ignoring case, to a panel: CLOSED shows
     * showUserCloseWorkday, OPENED and REOPENED both show the open panel, and PAUSED the paused
     * panel. Any other action leaves the wait panel on screen.
     */
    private void processAction(final String action) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TrackerResponse.ACTION_CLOSED.equalsIgnoreCase(action))
                    showUserCloseWorkday();
                else if (TrackerResponse.ACTION_REOPENED.equalsIgnoreCase(action))
                    onWorkdayOpened();
                else if (TrackerResponse.ACTION_OPENED.equalsIgnoreCase(action))
                    onWorkdayOpened();
                else if (TrackerResponse.ACTION_PAUSED.equalsIgnoreCase(action))
                    onWorkdayPaused();
            }
        });
    }

    /**
     * Maps a visitor's workday status, compared without regard to case, to one of the four state
     * panels; an unmatched status adds nothing.
     */
    private void processUserStatus(final String userStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (Visitor.ACTION_CLOSED.equalsIgnoreCase(userStatus))
                    onWorkdayClosed();
                else if (Visitor.ACTION_OPENED.equalsIgnoreCase(userStatus))
                    onWorkdayOpened();
                else if (Visitor.ACTION_PAUSED.equalsIgnoreCase(userStatus))
                    onWorkdayPaused();
                else if (Visitor.ACTION_EXPIRED.equalsIgnoreCase(userStatus))
                    onWorkdayExpired();
            }
        });
    }

    /**
     * Cancels pending calls, deletes the stored account and switches to the login screen.
     */
    private void processAuthError() {
        if (connection != null) connection.cancel();
        AppAccount.removeAccount(getApplicationContext());
        openLoginForm();
    }

    /**
     * finish removes this activity, so leaving the login screen does not return here.
     */
    private void openLoginForm() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Restarts the pipeline for the face being tracked: the visitor is dropped, the panel and
     * overlay are cleared, and the stage is set to STABILIZE. A face still in view is captured
     * again without waiting for onNewItem or a contour check.
     */
    private void reInitTracker() {
        user = null;
        resetInterface();
        mGraphicOverlay.reset();
        tracker.currentTask = Task.STABILIZE;
    }

    /**
     * Every bottom-panel change clears through here, so removal happens on the UI thread whatever
     * thread calls it.
     */
    private void resetInterface() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bottomContainer.removeAllViews();
            }
        });
    }

    /**
     * Formats seconds as hours:minutes, with the minutes taken within the hour; 3725 seconds gives
     * 1 hour and 62 - 60 = 2 minutes, printed 01:02. Hours do not wrap, so 360000 seconds prints
     * 100:00.
     */
    private String resolveWorkdayTime(long duration) {
        return String.format("%02d:%02d"
                , TimeUnit.SECONDS.toHours(duration)
                , TimeUnit.SECONDS.toMinutes(duration)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(duration)));
    }

    /**
     * Formats seconds as minutes:seconds; 125 seconds gives 2 minutes and 125 - 120 = 5 seconds,
     * printed 02:05.
     */
    private String resolvePauseTime(long duration) {
        return String.format("%02d:%02d"
                , TimeUnit.SECONDS.toMinutes(duration)
                , TimeUnit.SECONDS.toSeconds(duration)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration)));
    }


    /**
     * Face tracker for each detected individual. This maintains a face graphic within the app's
     * associated face overlay.
     */
    public class BXFaceTracker extends Tracker<Face> {
        /**
         * A single FaceGraphic is reused for every face; onNewItem only changes its id.
         */
        private GraphicOverlay mOverlay;
        private FaceGraphic mFaceGraphic;

        /**
         * Current stage; advanced in onUpdate under taskLock and also assigned directly by
         * onNewItem, onDone and reInitTracker.
         */
        private Task currentTask;


        /**
         * Random delay drawn per new face under GESTURE_RANDOM, otherwise 0.
         */
        private long captureDelay;
        /**
         * Signed frame counter for the contour check, reset to 0 for each new face: positive
         * values count frames with rectangles, negative values frames without.
         */
        private int fakeCount = 0;
        private Object taskLock = new Object();

        BXFaceTracker(GraphicOverlay overlay) {
            mOverlay = overlay;
            mFaceGraphic = new FaceGraphic(overlay);

        }

        /**
         * Start tracking the detected face instance within the face overlay.
         */
        @Override
        public void onNewItem(int faceId, Face item) {

            // Cancels the idle countdown and any pending capture callbacks as soon as a face
            // appears.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    idleHandler.removeCallbacks(idleRunnable);
                    captureHandler.removeCallbacksAndMessages(null);
                }
            });

            captureDelay = (gestureProtection == GestureProtection.GESTURE_RANDOM) ? random.nextInt(CAPTURE_TIME_MAX_DELAY_MILLIS) : 0;
            // A new face starts at CHECK_CONTOUR when frameProtection is on, otherwise at
            // STABILIZE.
            currentTask = frameProtection ? Task.CHECK_CONTOUR : Task.STABILIZE;
            mFaceGraphic.setId(faceId);
            fakeCount = 0;
        }

        /**
         * Update the position/characteristics of the face within the overlay.
         */
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face, ByteBuffer dataBuffer) {
            // The face outline is drawn only outside the contour check and once fakeCount is
            // negative, that is, after clean frames have outweighed frames with rectangles.
            if (currentTask != Task.CHECK_CONTOUR && fakeCount < 0) {
                mOverlay.add(mFaceGraphic);
                mFaceGraphic.updateFace(face);
            }

            // taskLock serializes the stage switch, so each frame's transition completes before
            // another frame reads currentTask here.
            synchronized (taskLock) {
                switch (currentTask) {
                    case STABILIZE:
                        // If the graphic's start time is 0, the first frame after t = 500 ms moves
                        // the face to CAPTURE.
                        if ((System.currentTimeMillis() - mFaceGraphic.getTimeStart()) > DELAY_STABILIZE_MILLIS)
                            currentTask = Task.CAPTURE;
                        break;

                    case CHECK_CONTOUR:
                        if ((System.currentTimeMillis() - mFaceGraphic.getTimeStart()) > DELAY_STABILIZE_MILLIS) {
                            // The raw buffer is converted using the previewWidth and previewHeight
                            // from onCameraConfigured before the rectangle test.
                            if (BXProtector.hasRectangles(BXProtector.toGrayIplImage(dataBuffer.array(), previewWidth, previewHeight))) {
                                // Three frames with rectangles take fakeCount from 0 to 3, which
                                // exceeds 2 and sets NONE, so this face is not captured until
                                // onNewItem or reInitTracker; frames without rectangles count
                                // down, and at -3 the face moves to CAPTURE.
                                if (++fakeCount > FAME_FORGERY_SEQUANCE_SIZE)
                                    currentTask = Task.NONE;
                            } else if (--fakeCount < -FAME_FORGERY_SEQUANCE_SIZE)
                                currentTask = Task.CAPTURE;

                        }

                        break;
                    case CAPTURE:

                        // The gesture is chosen from the face as it looks at capture time.
                        gestureToCheck = getGestureToCheck(face);
                        // duplicate shares the frame bytes but keeps its own position, so the
                        // buffer handed in by the processor is left untouched.
                        frameBitmap = capture(dataBuffer.duplicate());
                        // The face crop comes from the quality-80 frame before frameBitmap is
                        // re-encoded at quality 20 for upload.
                        faceBeforeCheck = getSubimage(frameBitmap, (int) face.getPosition().x, (int) face.getPosition().y, (int) face.getWidth(), (int) face.getHeight());
                        frameBitmap = compressBitmap(frameBitmap, 20);


                        // Under GESTURE_COMPARE a face already smiling above 0.2 is asked not to
                        // smile instead, so the requested pose differs from the one in
                        // faceBeforeCheck.
                        if (gestureProtection == GestureProtection.GESTURE_COMPARE
                                && (face.getIsSmilingProbability() > 0.2f)) {
                            gestureToCheck = Gesture.BLANK;
                        }

                        if (gestureProtection == GestureProtection.NONE)
                            currentTask = Task.SEND;
                        else {
                            // The prompt is shown before the stage changes; CHECK_GESTURE then
                            // waits across frames until the face matches.
                            showRequestMessage(gestureToCheck);
                            currentTask = Task.CHECK_GESTURE;
                        }
                        break;

                    case CHECK_GESTURE:

                        boolean isGestureMatched = false;
                        // Each gesture has its own rule; CLOSED_LEFT_EYE matches a left-eye-open
                        // score of 0.1 with the right eye at 0.9, but not with the right eye at
                        // 0.6.
                        switch (gestureToCheck) {
                            case SMILING:
                                if (face.getIsSmilingProbability() > GESTURE_SMILE_TRESHOLD) {
                                    isGestureMatched = true;
                                    Log.i("Smile.Smile: ", "" + face.getIsSmilingProbability());
                                }
                                break;
                            case CLOSED_LEFT_EYE:
                                if (face.getIsLeftEyeOpenProbability() < GESTURE_CLOSED_EYE_TRESHOLD && face.getIsRightEyeOpenProbability() > 0.7f)
                                    isGestureMatched = true;
                                break;
                            case CLOSED_RIGHT_EYE:
                                if (face.getIsRightEyeOpenProbability() < GESTURE_CLOSED_EYE_TRESHOLD && face.getIsLeftEyeOpenProbability() > 0.7f)
                                    isGestureMatched = true;
                                break;
                            case CLOSED_BOTH_EYES:
                                if (face.getIsRightEyeOpenProbability() < GESTURE_CLOSED_EYE_TRESHOLD && face.getIsLeftEyeOpenProbability() < GESTURE_CLOSED_EYE_TRESHOLD)
                                    isGestureMatched = true;
                                break;
                            case BLANK:
                                // BLANK needs a low smile score and both eyes clearly open: a
                                // smile of 0.1 with both eyes at 0.8 matches, a smile of 0.2 does
                                // not.
                                if (MathUtils.inRange(face.getIsSmilingProbability(), 0f, GESTURE_NOT_SMILE_TRESHOLD)
                                        && face.getIsRightEyeOpenProbability() > 0.7f
                                        && face.getIsLeftEyeOpenProbability() > 0.7f) {
                                    isGestureMatched = true;
                                    Log.i("BLANK.Smile: ", "" + face.getIsSmilingProbability());
                                }
                                break;
                        }

                        if (isGestureMatched) {

                            // The second crop uses the current face position but the size of
                            // faceBeforeCheck, so both crops request the same dimensions for
                            // compareImages.
                            faceOnCheck = getSubimage(capture(dataBuffer.duplicate()), (int) face.getPosition().x, (int) face.getPosition().y, faceBeforeCheck.getWidth(), faceBeforeCheck.getHeight());

                            currentTask = Task.SEND;
                        }
                        break;
                    case SEND:

                        // Scores the two crops against each other; 70 or more is accepted.
                        int confidence = BXProtector.compareImages(faceBeforeCheck, faceOnCheck);

                        Log.i("Confidence: ", "" + confidence);
                        // Each score is added to externalLog on its own line.
                        externalLog.append("\nMatching (client): ").append(confidence);

                        if (confidence >= CONFIDENCE_TRESHOLD) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    messageField.setVisibility(View.VISIBLE);
                                    messageField.setText(getString(R.string.message_thanks));
                                }
                            });


                            // With the gestures chosen here, the uploaded crop is the one taken
                            // while the face was not smiling: the pre-gesture crop after a SMILING
                            // request, the on-gesture crop after BLANK.
                            sendRequest(gestureToCheck == Gesture.BLANK ? faceOnCheck : faceBeforeCheck);
                            // NONE holds this face until reInitTracker, onDone or a new face sets
                            // a stage again.
                            currentTask = Task.NONE;

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    messageField.setVisibility(View.VISIBLE);
                                    messageField.setText(getString(R.string.message_fail_attempt));
                                }
                            });

                            // On a low score the graphic is reset and the face goes back to
                            // STABILIZE, so a fresh capture and prompt follow.
                            mFaceGraphic.reset();
                            currentTask = Task.STABILIZE;
                        }
                        break;
                }
            }

        }

        /**
         * Stop tracking the detected face instance within the face overlay.
         */
        @Override
        public void onDone() {
            // When the face is lost the pipeline stops, the prompt hides, and the idle countdown
            // restarts; in-flight requests are cancelled and the visitor and panel are cleared.
            currentTask = Task.NONE;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    idleHandler.removeCallbacks(idleRunnable);
                    captureHandler.removeCallbacksAndMessages(null);
                    animateTextMessage(false);
                    idleHandler.postDelayed(idleRunnable, IDLE_DELAY_MILLIS);
                }
            });
            if (connection != null) connection.cancel();
            user = null;
            resetInterface();
            mOverlay.remove(mFaceGraphic);

        }

        /**
         * Frames without the face are ignored.
         */
        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {

        }


    }

    /**
     * Builds the list to pick from; it holds only SMILING, so the random pick returns SMILING
     * whatever the face shows.
     */
    private Gesture getGestureToCheck(Face face) {
        List<Gesture> gestures = new ArrayList<>();
        gestures.add(Gesture.SMILING);
        if (gestures.size() > 1) gestures.remove(getCurrentGesture(face));
        return gestures.get(random.nextInt(gestures.size()));
    }

    /**
     * Classifies the face's present pose, using 0.7 as the eye-closed cutoff and
     * GESTURE_SMILE_TRESHOLD for a smile; a smile of 0.5 with both eyes at 0.9 is SMILING, and the
     * same smile with the left eye at 0.2 is MIXED.
     */
    private Gesture getCurrentGesture(Face face) {
        boolean smile = face.getIsSmilingProbability() > GESTURE_SMILE_TRESHOLD;
        boolean leftEyeClosed = face.getIsLeftEyeOpenProbability() < 0.7f;
        boolean rightEyeClosed = face.getIsRightEyeOpenProbability() < 0.7f;


        Gesture current;
        if (smile && !leftEyeClosed && !rightEyeClosed)
            current = Gesture.SMILING;
        else if (!smile && !leftEyeClosed && rightEyeClosed)
            current = Gesture.CLOSED_RIGHT_EYE;
        else if (!smile && leftEyeClosed && !rightEyeClosed)
            current = Gesture.CLOSED_LEFT_EYE;
        else if (!smile && leftEyeClosed && rightEyeClosed)
            current = Gesture.CLOSED_BOTH_EYES;
        else if (!smile && !leftEyeClosed && !rightEyeClosed)
            current = Gesture.BLANK;
        else
            current = Gesture.MIXED;
        return current;
    }

    /**
     * Sets the prompt text for the gesture on the UI thread, then slides the message in; MIXED has
     * no case, so the previous text stays.
     */
    private void showRequestMessage(final Gesture gesture) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (gesture) {
                    case SMILING:
                        messageField.setText(getString(R.string.request_smile));
                        break;
                    case CLOSED_LEFT_EYE:
                        messageField.setText(getString(R.string.request_close_left_eye));
                        break;
                    case CLOSED_RIGHT_EYE:
                        messageField.setText(getString(R.string.request_close_right_eye));
                        break;
                    case CLOSED_BOTH_EYES:
                        messageField.setText(getString(R.string.request_close_both_eyes));
                        break;
                    case BLANK:
                        messageField.setText(getString(R.string.request_dont_smile));
                        break;
                }
            }
        });

        animateTextMessage(true);
    }


    /**
     * Slides messageField into place, or up by its own height; hiding only moves it and leaves its
     * visibility as it was.
     */
    private void animateTextMessage(final boolean appear) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (appear && messageField.getVisibility() == View.INVISIBLE) {
                    messageField.setVisibility(View.VISIBLE);
                }
                messageField.animate()
                        .translationY(appear ? 0 : -messageField.getHeight())
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator(1.5f))
                        .start();
            }

        });
    }

    /**
     * Fades the idle cover out, starting the camera as the fade begins; once the cover is
     * transparent it re-arms the idle countdown and removes the cover from layout.
     */
    public void onIdleScreenClick(final View view) {
        if (idleScreen == null) return;
        idleScreen.animate()
                .alpha(0)
                .setDuration(IDLE_FADE_ANIMATION_MILLIS)
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        startCameraSource();
                    }
                })
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        idleHandler.postDelayed(idleRunnable, IDLE_DELAY_MILLIS);
                        idleScreen.setVisibility(View.GONE);
                    }
                })
                .start();

    }

    /**
     * Needs a non-null user; true when the visitor's open action equals ACTION_DAY_REOPEN, and
     * TextUtils.equals also treats two nulls as equal.
     */
    private boolean isResumeClosedDayAvailable() {
        return TextUtils.equals(user.getWorkdayOpenAction(), Visitor.ACTION_DAY_REOPEN);
    }

    /**
     * Appends body to LOG_FILE_NAME in the external Documents folder, creating the folder and file
     * when needed. If any of those steps fails it logs a warning and returns without writing;
     * write errors are thrown to the caller.
     */
    private void writeExternalLog(String body) throws IOException {


        File extStorageDir = Environment.getExternalStorageDirectory();
        if (!extStorageDir.exists()) {
            Log.w("writeExternalLog", "Error! No external storage directory");
            return;
        }

        File dir = new File(extStorageDir.getAbsolutePath() + "/" + Environment.DIRECTORY_DOCUMENTS);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.w("writeExternalLog", "Error! No external" + Environment.DIRECTORY_DOCUMENTS + " directory");
                return;
            }
        }

        File txt = new File(dir, LOG_FILE_NAME);
        if (!txt.exists()) {
            if (!txt.createNewFile()) {
                Log.w("writeExternalLog", "Error! No log txt and fail to create");
                return;
            }
        }

        FileOutputStream fOut = null;
        PrintWriter writer = null;
        try {
            // true opens the file in append mode, so each call adds after earlier entries.
            fOut = new FileOutputStream(txt, true);
            writer = new PrintWriter(fOut);
            writer.append(body);
            Log.i("writeExternalLog", "File written to " + txt);
        } finally {
            // Closing the PrintWriter also closes fOut beneath it; the fOut block covers the case
            // where the writer was never created.
            if (writer != null) {
                writer.flush();
                writer.close();
            }

            if (fOut != null) {
                fOut.flush();
                fOut.close();
            }
        }
    }
}
