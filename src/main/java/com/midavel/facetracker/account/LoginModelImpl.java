/*
 * Checks credentials with an HTTP GET to the server's auth path using Basic authentication. Gson
 * parses the JSON reply into AuthResponse. On success the stored system account is replaced
 * through AppAccount. Outcomes reach the caller through onAuthSuccess or onAuthError, called from
 * OkHttp's callback thread because the call is enqueued.
 */
package com.midavel.facetracker.account;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.midavel.facetracker.NetUtils;
import com.midavel.facetracker.R;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginModelImpl implements LoginModel {

  private static final String AUTH_PATH = "/bitrix/tools/faceid/auth.php?user_lang=";

  @Override
  public void auth(final Context ctx, String server, final String login, final String password, final OnAuthResponse onAuth) {

    if (!server.startsWith("http://") && !server.startsWith("https://")) {
      server = "https://" + server;
    }

    // Connect, read and write each time out after 15 seconds, which ends in onFailure.
    OkHttpClient client = new OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(15, TimeUnit.SECONDS)
      .writeTimeout(15, TimeUnit.SECONDS)
      .addNetworkInterceptor(new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
          // A network interceptor runs for every request sent on the wire, so a redirected request
          // carries the Basic credentials only to the same host, and never from HTTPS to HTTP.
          Request request = chain.request();
          HttpUrl first = chain.call().request().url();
          if (!request.url().host().equals(first.host()) || (first.isHttps() && !request.url().isHttps())) {
            return chain.proceed(request);
          }
          Request newRequest = request.newBuilder()
            .header("Authorization", Credentials.basic(login, password))
            .build();
          return chain.proceed(newRequest);
        }
      })
      .build();
    Request request;
    try {
      // The URL ends with the system language as user_lang. A server string that OkHttp cannot
      // parse as a URL makes url() throw, and that is reported as a connection error.
      request = new Request.Builder()
        .url(server + AUTH_PATH + NetUtils.getSystemLanguage())
        .header("BX-APP-ID", "facein")
        .header("BX-DEVICE-NAME", Build.MODEL)
      .header("BX-APP-UUID", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID))
        .build();
    } catch (Exception e) {
      e.printStackTrace();
      onAuth.onAuthError(ctx.getString(R.string.error_connection));
      return;
    }
    // enqueue returns at once; the callbacks below run later on an OkHttp worker thread.
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        onAuth.onAuthError(ctx.getString(R.string.error_connection));
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        try {
          // The body is parsed before the status check because error replies are also read for
          // error_code and error_message.
          AuthResponse auth = new Gson().fromJson(response.body().charStream(), AuthResponse.class);
          if (auth == null) throw new JsonSyntaxException("Empty body");

          if (!response.isSuccessful()) {
            String errorMessage = auth.error_message;
            // Code 1 together with needOtp replaces the server's message with the error_need_otp
            // text.
            if (auth.error_code == 1 && auth.needOtp) {
              errorMessage = ctx.getString(R.string.error_need_otp);
            }
            onAuth.onAuthError(errorMessage);
          } else if (TextUtils.equals(auth.status, "success")) {
            // Any existing account is removed before the new one is added, so getAccount finds the
            // fresh one first.
            if (AppAccount.isAccountExisted(ctx)) {
              AppAccount.removeAccount(ctx);
            }
            // The saved server comes from the final request URL, so after a redirect the
            // redirected scheme and host are stored; the path is dropped.
            String scheme = response.request().url().scheme();
            String host = response.request().url().host();
            String url = scheme + "://" + host;

            // An app password from the server, when present, is stored instead of the typed one.
            String passwordToSave = password;
            if (!TextUtils.isEmpty(auth.appPassword)) {
              passwordToSave = auth.appPassword;
            }

            boolean isCreated = AppAccount.createAccount(ctx, url, login, passwordToSave);
            if (isCreated) {
              onAuth.onAuthSuccess();
            } else {
              onAuth.onAuthError(ctx.getString(R.string.error_create_account));
            }
          } else {
            // A successful reply whose status is not "success" is mapped by error_code: 1 to
            // invalid credentials, 2 to missing permissions, anything else to a bad response.
            if (auth.error_code == 1) {
              onAuth.onAuthError(ctx.getString(R.string.error_invalid_credentials));
            } else if (auth.error_code == 2) {
              onAuth.onAuthError(ctx.getString(R.string.error_not_enough_permissions));
            } else {
              onAuth.onAuthError( ctx.getString(R.string.error_bad_response));
            }
          }
        } catch (JsonSyntaxException | JsonIOException e) {
          // Replies that are empty or not valid JSON are reported as a server configuration error.
          onAuth.onAuthError(ctx.getString(R.string.error_wrong_configure_server));
        } finally {
          // Closing here releases the response on every path above, including the parse errors.
          response.close();
        }
      }
    });
  }
}
