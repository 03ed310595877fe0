/*
 * Keeps the login flow alive across activity recreation by retaining this fragment, which acts as
 * presenter for the LoginView activity and as listener for LoginModelImpl. validateCredentials
 * starts authentication, and onAuthSuccess asks the portal for its info through
 * FaceTrackerConnection. When the portal's agreement flag is false, the agreement text is fetched
 * and shown, and acceptAgreement sends the acceptance. The three flags and agreementText record
 * where the flow stands, so a recreated view can restore its screen through the getters. loginView
 * is null between detach and the next attach, and each callback checks it.
 */
package com.midavel.facetracker.account;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.midavel.facetracker.R;
import com.midavel.facetracker.connection.Error;
import com.midavel.facetracker.connection.FaceTrackerConnection;
import com.midavel.facetracker.connection.TrackerResponse;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class RetainPresenterFragment extends Fragment implements LoginPresenter,
  LoginModel.OnAuthResponse {

  public static final String TAG_AUTH_RETAIN = "auth_retain_fragment";

  private LoginModel loginModel;
  /**
   * Set from the attached activity, which must implement LoginView and is also cast to Context
   * below.
   */
  private LoginView loginView;
  /**
   * Created on auth success and reused for the agreement requests, so acceptAgreement only works
   * after onAuthSuccess has run.
   */
  private FaceTrackerConnection portalConnection;

  /**
   * Cached so a recreated view can show the agreement again without another request.
   */
  private String agreementText = "";

  /**
   * authRunning spans the credential check up to the portal result; agreementShowing is set once
   * the agreement text is shown; acceptAgreementRunning covers the acceptance request.
   */
  private boolean authRunning;
  private boolean agreementShowing;
  private boolean acceptAgreementRunning;

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    loginView = (LoginView) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    loginView = null;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining keeps these fields and pending callbacks on the same instance across configuration
    // changes, and onAttach rebinds the new activity.
    setRetainInstance(true);
    loginModel = new LoginModelImpl();
  }

  @Override
  public void validateCredentials(String server, String login, String password) {
    // Without an attached view the call does nothing.
    if (loginView != null) {
      // The flag is raised before validation so that every error path, which clears it, leaves a
      // consistent state.
      authRunning = true;
      loginView.showProgress();
      if (!TextUtils.isEmpty(server) && !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
        // Checked before any request, so an offline device gets the network message at once.
        if (!FaceTrackerConnection.isConnectionAvailable(((Context) loginView).getApplicationContext())) {
          deliverError(((Context) loginView).getString(R.string.error_network_is_unavailable));
          return;
        }
        // All three fields are trimmed, so "  user " is sent as "user".
        this.loginModel.auth(((Context) loginView).getApplicationContext(), server.trim(), login.trim(), password.trim(), this);
      } else {
        deliverError(((Context) loginView).getString(R.string.error_empty_credentials));
      }
    }
  }

  @Override
  public void onDestroyPresenter() {

    // Cancels any pending portal request through the connection and drops it, so a later auth
    // starts with a new one.
    if (portalConnection != null) {
      portalConnection.cancel();
      portalConnection = null;
    }
    loginView = null;
    authRunning = false;
    agreementShowing = false;
    acceptAgreementRunning = false;
  }

  @Override
  public void onAuthSuccess() {
    // With the view gone the portal is not asked; the flag lets a recreated view sign in again.
    if (loginView == null) {
      authRunning = false;
      return;
    }
    portalConnection = new FaceTrackerConnection(((Context) loginView).getApplicationContext());
    portalConnection.requestPortal(portalCallback());
  }

  @Override
  public void onAuthError(String errorMessage) {
    deliverError(errorMessage);
  }

  public boolean isAuthRunning() {
    return authRunning;
  }

  public boolean isAgreementShowing() {
    return agreementShowing;
  }

  public boolean isAcceptAgreementRunning() {
    return acceptAgreementRunning;
  }

  public String getAgreementText() {
    return agreementText;
  }

  /**
   * Needs portalConnection from an earlier onAuthSuccess; the result arrives in
   * acceptAgreementCallback.
   */
  public void acceptAgreement() {
    acceptAgreementRunning = true;
    portalConnection.acceptAgreement(acceptAgreementCallback());
  }

  private void deliverPortalSuccess() {
    if (loginView != null) {
      loginView.hideProgress();
      loginView.deliverSuccess();
    }
    authRunning = false;
    agreementShowing = false;
    acceptAgreementRunning = false;
  }

  /**
   * Any failure ends the whole flow, so all three flags are cleared even when no view is attached
   * to show the message.
   */
  private void deliverError(String message) {
    if (loginView != null) {
      loginView.hideProgress();
      loginView.showError(message);
    }
    authRunning = false;
    agreementShowing = false;
    acceptAgreementRunning = false;
  }

  /**
   * Clears only the acceptance flag, so agreementShowing stays true and the agreement stays on
   * screen for another attempt.
   */
  private void deliverAgreementError(String message) {
    if (loginView != null) {
      loginView.hideAgreementProgress();
      loginView.showError(message);
    }
    acceptAgreementRunning = false;
  }

  private Callback portalCallback() {
    return new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // getString needs an attached fragment, so null is passed once the view is gone;
        // deliverError ignores the message in that case.
        deliverError(loginView != null ? getString(R.string.error_connection) : null);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // Replies that arrive while no view is attached are dropped.
        if (RetainPresenterFragment.this.loginView != null) {
          if (response.isSuccessful()) {
            TrackerResponse trackerResponse;
            try {
              trackerResponse = new Gson().fromJson(response.body().charStream(), TrackerResponse.class);
              if (trackerResponse == null) throw new JsonSyntaxException("Empty body");

              // An auth error code from the portal discards the account that LoginModelImpl just
              // saved and reports invalid credentials.
              if (trackerResponse.error != null && TextUtils.equals(Error.CODE_AUTH_ERROR, trackerResponse.error.code)) {
                portalConnection.cancel();
                AppAccount.removeAccount(((Context) loginView).getApplicationContext());
                deliverError(getString(R.string.error_invalid_credentials));
              } else if (trackerResponse.error != null && !trackerResponse.error.msg.isEmpty()) {
                AppAccount.removeAccount(((Context) loginView).getApplicationContext());
                deliverError(trackerResponse.error.msg);
              } else if (TextUtils.equals(TrackerResponse.ACTION_INFO, trackerResponse.action)) {
                String portalTitle = trackerResponse.portal.getTitle();
                // An empty portal title falls back to the company_stub string.
                if (TextUtils.isEmpty(portalTitle)) {
                  portalTitle = getString(R.string.company_stub);
                }
                loginView.setPortalData(portalTitle, trackerResponse.portal.logo24);
                // When agreement is true, login completes at once; otherwise the agreement text is
                // fetched first.
                if (trackerResponse.portal.agreement) {
                  deliverPortalSuccess();
                } else {
                  portalConnection.getAgreement(getAgreementCallback());
                }
              } else {
                deliverError(getString(R.string.error_bad_response));
              }
            } catch (JsonSyntaxException | JsonIOException e) {
              e.printStackTrace();
              deliverError(getString(R.string.error_bad_response));
            }
          } else {
            deliverError(getString(R.string.error_bad_response));
          }
        }
      }
    };
  }

  private Callback getAgreementCallback() {
    return new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        deliverError(loginView != null ? getString(R.string.error_connection) : null);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        if (RetainPresenterFragment.this.loginView != null) {
          if (response.isSuccessful()) {
            TrackerResponse trackerResponse;
            try {
              trackerResponse = new Gson().fromJson(response.body().charStream(), TrackerResponse.class);
              if (trackerResponse == null) throw new JsonSyntaxException("Empty body");
              String text = "";
              if (trackerResponse.portal != null) {
                text = trackerResponse.portal.getAgreementText();
              }
              // The action is compared ignoring case here, and a reply with no portal or with
              // empty text counts as a bad response.
              if (!(TrackerResponse.ACTION_INFO.equalsIgnoreCase(trackerResponse.action)) || TextUtils.isEmpty(text)) {
                deliverError(getString(R.string.error_bad_response));
              } else {
                // Setting the flag and caching the text lets a recreated view show the agreement
                // again.
                agreementShowing = true;
                agreementText = text;
                loginView.showAgreementText(agreementText);
              }
            } catch (JsonSyntaxException | JsonIOException e) {
              e.printStackTrace();
              deliverError(getString(R.string.error_bad_response));
            }
          } else {
            deliverError(getString(R.string.error_bad_response));
          }
        }
      }
    };
  }

  private Callback acceptAgreementCallback() {
    return new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        deliverAgreementError(loginView != null ? getString(R.string.error_connection) : null);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        if (RetainPresenterFragment.this.loginView != null) {
          if (response.isSuccessful()) {
            TrackerResponse trackerResponse;
            try {
              trackerResponse = new Gson().fromJson(response.body().charStream(), TrackerResponse.class);
              if (trackerResponse == null) throw new JsonSyntaxException("Empty body");
              // Only an accepted action finishes login; anything else keeps the agreement open
              // through deliverAgreementError.
              if (!TrackerResponse.ACTION_ACCEPTED.equalsIgnoreCase(trackerResponse.action)) {
                deliverAgreementError(getString(R.string.error_bad_response));
              } else {
                deliverPortalSuccess();
              }
            } catch (JsonSyntaxException | JsonIOException e) {
              e.printStackTrace();
              deliverAgreementError(getString(R.string.error_bad_response));
            }
          } else {
            deliverAgreementError(getString(R.string.error_bad_response));
          }
        }
      }
    };
  }
}
