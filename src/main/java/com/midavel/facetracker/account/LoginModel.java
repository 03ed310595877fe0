/*
 * Contract for checking credentials against a server, with success or an error message reported
 * through OnAuthResponse.
 */
package com.midavel.facetracker.account;

import android.content.Context;

public interface LoginModel {

  void auth(Context ctx, String server, String login, String password, OnAuthResponse onAuthResponse);

  interface OnAuthResponse {

    void onAuthSuccess();

    void onAuthError(String message);
  }
}
