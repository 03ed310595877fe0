/*
 * Collects server, login and password and hands them to the retained presenter. It then switches
 * the screen to match the presenter's callbacks: progress, error, the agreement, or on success the
 * face tracker screen with the portal name and logo flag. The presenter passes those through
 * setPortalData before deliverSuccess reads them, and both go into saved state, so a recreated
 * activity still has them. On recreation the presenter is found by tag, and its state decides
 * whether the agreement or the progress is shown again.
 */
package com.midavel.facetracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.midavel.facetracker.account.LoginView;
import com.midavel.facetracker.account.RetainPresenterFragment;

/**
 * Links the device to the portal: server, login and password, then the portal's agreement when it
 * is not accepted yet. The retained RetainPresenterFragment does the work and survives
 * recreation; it calls this view from OkHttp's threads, so every call is moved to the UI thread.
 */
public class LoginActivity extends AppCompatActivity implements LoginView {

    private static final String STATE_PORTAL_NAME = "portal_name";
    private static final String STATE_USE_LOGO24 = "use_logo24";

    private RetainPresenterFragment presenter;

    private View loginForm;
    private EditText serverField;
    private EditText loginField;
    private EditText passwordField;
    private View loginProgress;
    private TextView errorText;
    private View agreementView;
    private TextView agreementText;
    private View acceptButton;
    private View agreementProgress;

    private String portalName;
    /**
     * True until the portal data says otherwise, and when saved state lacks the key.
     */
    private boolean useLogo24 = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginForm = findViewById(R.id.login_form);
        serverField = findViewById(R.id.server);
        loginField = findViewById(R.id.login);
        passwordField = findViewById(R.id.password);
        loginProgress = findViewById(R.id.login_progress);
        errorText = findViewById(R.id.error_text);
        agreementView = findViewById(R.id.agreement_view);
        agreementText = findViewById(R.id.agreement_text);
        acceptButton = findViewById(R.id.accept_button);
        agreementProgress = findViewById(R.id.agreement_progress);

        if (savedInstanceState != null) {
            portalName = savedInstanceState.getString(STATE_PORTAL_NAME);
            useLogo24 = savedInstanceState.getBoolean(STATE_USE_LOGO24, true);
        }

        // A retained fragment outlives recreation, so it is looked up by tag first; a new one is
        // added only when none exists.
        presenter = (RetainPresenterFragment) getSupportFragmentManager()
                .findFragmentByTag(RetainPresenterFragment.TAG_AUTH_RETAIN);
        if (presenter == null) {
            presenter = new RetainPresenterFragment();
            // commitNow adds it at once, so it is in place before the click listeners can call it.
            getSupportFragmentManager().beginTransaction()
                    .add(presenter, RetainPresenterFragment.TAG_AUTH_RETAIN)
                    .commitNow();
        } else if (presenter.isAgreementShowing()) {
            showAgreementText(presenter.getAgreementText());
            if (presenter.isAcceptAgreementRunning()) showAgreementProgress();
        } else if (presenter.isAuthRunning()) {
            showProgress();
        }

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are passed as typed; checking them is left to the presenter.
                presenter.validateCredentials(serverField.getText().toString(),
                        loginField.getText().toString(), passwordField.getText().toString());
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called on the UI thread, this runs at once, so the button is disabled before the
                // request starts and a second tap sends nothing.
                showAgreementProgress();
                presenter.acceptAgreement();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PORTAL_NAME, portalName);
        outState.putBoolean(STATE_USE_LOGO24, useLogo24);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when the activity is really ending; on a configuration change the presenter and its
        // work carry on for the new instance.
        if (isFinishing()) presenter.onDestroyPresenter();
    }

    @Override
    public void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorText.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the form's space in the layout while the
                // progress shows.
                loginForm.setVisibility(View.INVISIBLE);
                loginProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginProgress.setVisibility(View.GONE);
                loginForm.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void deliverSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LoginActivity.this, FaceTrackerActivity.class);
                intent.putExtra(FaceTrackerActivity.EXTRA_COMPANY_NAME, portalName);
                intent.putExtra(FaceTrackerActivity.EXTRA_USE_LOGO24, useLogo24);
                startActivity(intent);
                // Finishing removes the login screen, so back does not return to it; onDestroy
                // then ends the presenter, since isFinishing is true.
                finish();
            }
        });
    }

    @Override
    public void showError(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stays visible until the next showProgress or showAgreementProgress hides it.
                errorText.setText(error);
                errorText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Replaces the form with the agreement; accepting it finishes the sign-in.
     */
    @Override
    public void showAgreementText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginProgress.setVisibility(View.GONE);
                loginForm.setVisibility(View.GONE);
                agreementText.setText(text);
                agreementView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void setPortalData(String portalName, boolean logo24Url) {
        // Only stores the values that deliverSuccess puts into the intent; no view is touched.
        this.portalName = portalName;
        this.useLogo24 = logo24Url;
    }

    @Override
    public void showAgreementProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorText.setVisibility(View.GONE);
                acceptButton.setEnabled(false);
                agreementProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideAgreementProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                agreementProgress.setVisibility(View.GONE);
                // Re-enabled so the agreement can be sent again.
                acceptButton.setEnabled(true);
            }
        });
    }
}
