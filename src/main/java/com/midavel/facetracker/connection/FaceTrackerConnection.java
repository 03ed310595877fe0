/*
 * Sends time-tracking requests as multipart POST forms to one fixed endpoint on the configured
 * server, and a network interceptor adds HTTP basic credentials to every request. Each public
 * request method builds a form, stores the new call in the shared call field and enqueues it
 * behind a wrapper callback; the workday methods build their form through execute and
 * createRequestBody. The client does not follow redirects itself, so the wrapper follows one
 * same-host redirect that does not drop from https to http, reposting the same body. Any other
 * response or failure goes straight to the caller's callback, and cancel stops only the most
 * recently started call.
 */
package com.midavel.facetracker.connection;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;
import android.text.TextUtils;
import android.util.Base64;

import com.midavel.facetracker.NetUtils;
import com.midavel.facetracker.account.AppAccount;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FaceTrackerConnection {

    /**
     * Endpoint path added after the server value; its query ends with user_lang=, so the language
     * string is joined straight after it.
     */
    private static final String FACE_TRACKER_PATH = "/bitrix/components/bitrix/faceid.timeman/ajax.php?user_lang=";

    private static final String FIELD_ACTION = "action";
    private static final String FIELD_AUTO = "autoOpen";
    private static final String FIELD_FACE_IMAGE = "image";
    private static final String FIELD_ID = "id";
    private static final String FIELD_FULL_IMAGE = "snapshot";
    private static final String FIELD_TIMESTAMP = "ts";
    private static final String FIELD_REASON = "reason";

    private static final String ACTION_PORTAL = "portal";
    private static final String ACTION_GET_AGREEMENT = "getAgreement";
    private static final String ACTION_ACCEPT_AGREEMENT = "acceptAgreement";
    private static final String ACTION_IDENTIFY = "identify";
    private static final String ACTION_OPEN = "open";
    private static final String ACTION_PAUSE = "pause";
    private static final String ACTION_REOPEN = "reopen";
    private static final String ACTION_CLOSE= "close";

    /**
     * Base address used as given; every request method does nothing when it is null or empty, and
     * the callback is then never invoked.
     */
    private String server;

    private OkHttpClient client;
    /**
     * Latest call started by any method, including a redirect follow-up; each request overwrites
     * it, so cancel reaches only that one.
     */
    private Call call;

    /**
     * Takes server, login and password from AppAccount for this context; they are read once, so
     * later account changes need a new instance.
     */
    public FaceTrackerConnection(Context context) {
        this(AppAccount.getServer(context), AppAccount.getLogin(context), AppAccount.getPassword(context));
    }

    public FaceTrackerConnection(@NonNull String server, @NonNull final String login, @NonNull final String password) {
        this.server = server;
        // Connect, read and write each time out after 15 seconds; automatic redirects are off so
        // redirectCallback decides which redirects to follow.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // As a network interceptor this runs for each request sent over the wire,
                        // so the reposted redirect request also gets the Authorization header.
                        Request authorizedRequest = chain.request().newBuilder()
                                .header("Authorization", Credentials.basic(login, password))
                                .build();
                        return chain.proceed(authorizedRequest);
                    }
                })
                .build();
    }

    /**
     * Returns false when there is no active network, and true while the active one is connected or
     * still connecting.
     */
    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Does nothing before the first request; calls whose reference was already overwritten in the
     * call field keep running.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Posts a form whose only field is action=portal; requestPortal, getAgreement and
     * acceptAgreement differ only in that action value.
     */
    public void requestPortal(Callback callback) {
        if (!TextUtils.isEmpty(server)) {
            MultipartBody multipartRequestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(FIELD_ACTION, ACTION_PORTAL)
                    .build();
            // The server string is joined to the path unchanged, so a server ending in a slash
            // produces a double slash before bitrix.
            Request request = new Request.Builder()
                    .url(server + FACE_TRACKER_PATH + NetUtils.getSystemLanguage())
                    .post(multipartRequestBody)
                    .build();
            call = client.newCall(request);
            // Passing the form body lets the wrapper resend it unchanged if the server answers
            // with an allowed redirect.
            call.enqueue(redirectCallback(multipartRequestBody, callback));
        }
    }

    public void getAgreement(Callback callback) {
        if (!TextUtils.isEmpty(server)) {
            MultipartBody multipartRequestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(FIELD_ACTION, ACTION_GET_AGREEMENT)
                    .build();
            Request request = new Request.Builder()
                    .url(server + FACE_TRACKER_PATH + NetUtils.getSystemLanguage())
                    .post(multipartRequestBody)
                    .build();
            call = client.newCall(request);
            call.enqueue(redirectCallback(multipartRequestBody, callback));
        }
    }

    public void acceptAgreement(Callback callback) {
        if (!TextUtils.isEmpty(server)) {
            MultipartBody multipartRequestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(FIELD_ACTION, ACTION_ACCEPT_AGREEMENT)
                    .build();
            Request request = new Request.Builder()
                    .url(server + FACE_TRACKER_PATH + NetUtils.getSystemLanguage())
                    .post(multipartRequestBody)
                    .build();
            call = client.newCall(request);
            call.enqueue(redirectCallback(multipartRequestBody, callback));
        }
    }

    /**
     * Sends the face bitmap JPEG-compressed and Base64-encoded in the image field; a null face
     * fails inside encodeImage before any request is made.
     */
    public void identify(Bitmap face, Callback callback) {
        if (!TextUtils.isEmpty(server)) {
            MultipartBody multipartRequestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(FIELD_ACTION, ACTION_IDENTIFY)
                    .addFormDataPart(FIELD_FACE_IMAGE, encodeImage(face))
                    .build();
            Request request = new Request.Builder()
                    .url(server + FACE_TRACKER_PATH + NetUtils.getSystemLanguage())
                    .post(multipartRequestBody)
                    .build();
            call = client.newCall(request);
            call.enqueue(redirectCallback(multipartRequestBody, callback));
        }
    }

    /**
     * The four workday methods send id, the matching action and an optional snapshot; null for
     * fullImage leaves the snapshot field out.
     */
    public void openWorkday(int id, Bitmap fullImage, Callback callback) {
        execute(id, ACTION_OPEN, null, null, fullImage, callback);
    }

    public void pauseWorkday(int id, Bitmap fullImage, Callback callback) {
        execute(id, ACTION_PAUSE, null, null, fullImage, callback);
    }

    public void reopenWorkday(int id, Bitmap fullImage, Callback callback) {
        execute(id, ACTION_REOPEN, null, null, fullImage, callback);
    }

    public void closeWorkday(int id, Bitmap fullImage, Callback callback) {
        execute(id, ACTION_CLOSE, null, null, fullImage, callback);
    }

    /**
     * Also sends action close, adding ts and reason fields when timestamp and reasonId are
     * non-empty; with both empty it sends the same form as closeWorkday.
     */
    public void closeExpiredWorkday(int id, String timestamp, String reasonId, Bitmap fullImage, Callback callback) {
        execute(id, ACTION_CLOSE, timestamp, reasonId, fullImage, callback);
    }

    private void execute(int id, @Action String action, String timestamp, String reasonId, Bitmap fullImage, Callback callback) {
        if (!TextUtils.isEmpty(server)) {
            // The int id is turned into text here, so the id field is always present, even for 0
            // or a negative value.
            RequestBody requestBody = createRequestBody(String.valueOf(id), action, timestamp, reasonId,  fullImage);
            Request request = new Request.Builder()
                    .url(server + FACE_TRACKER_PATH + NetUtils.getSystemLanguage())
                    .post(requestBody)
                    .build();
            call = client.newCall(request);
            call.enqueue(redirectCallback(requestBody, callback));
        }
    }

    /**
     * Wraps the caller's callback so a redirect can be followed once: a 3xx whose Location
     * resolves to an allowed URL is closed and reposted, and anything else is delivered as
     * received.
     */
    private Callback redirectCallback(final RequestBody requestBody, final Callback callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isRedirect()) {
                    HttpUrl current = response.request().url();
                    String location = response.header("Location");
                    // Location may be relative; resolve makes it absolute against the request URL,
                    // and an unparsable value gives null, which isAllowedRedirect rejects.
                    HttpUrl target = location != null ? current.resolve(location) : null;
                    if (isAllowedRedirect(current, target)) {
                        // The caller never sees this response, so it is closed here before the
                        // follow-up request starts.
                        response.close();
                        // The follow-up call uses the caller's callback directly, so a second
                        // redirect reaches the caller as a plain 3xx response.
                        redirect(target.toString(), requestBody, callback);
                        return;
                    }
                }
                callback.onResponse(call, response);
            }
        };
    }

    /**
     * Allows only the same host, compared case-insensitively, with ports not compared: http to
     * https on one host passes, https to http fails, and any other host fails.
     */
    private static boolean isAllowedRedirect(HttpUrl from, HttpUrl to) {
        return to != null
                && to.host().equalsIgnoreCase(from.host())
                && (to.isHttps() || !from.isHttps());
    }

    /**
     * Always repeats the request as a POST with the original body, whatever the 3xx status, and
     * records the new call so cancel can stop it.
     */
    private void redirect(String redirectUrl, RequestBody requestBody, Callback callback) {
        Request request = new Request.Builder()
                .url(redirectUrl)
                .post(requestBody)
                .build();
        call = client.newCall(request);
        call.enqueue(callback);
    }

    /**
     * Adds each text part only when non-empty and the snapshot only when non-null; for example
     * closeWorkday(7, null, cb) produces just id=7 and action=close.
     */
    private RequestBody createRequestBody(String id, @Action String action, String timestamp, String reason, Bitmap fullImage) {
        MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (!TextUtils.isEmpty(id)) {
            formBuilder.addFormDataPart(FIELD_ID, id);
        }
        if (!TextUtils.isEmpty(action)) {
            formBuilder.addFormDataPart(FIELD_ACTION, action);
        }
        if (!TextUtils.isEmpty(timestamp)) {
            formBuilder.addFormDataPart(FIELD_TIMESTAMP, timestamp);
        }
        if (!TextUtils.isEmpty(reason)) {
            formBuilder.addFormDataPart(FIELD_REASON, reason);
        }
        if (fullImage != null) {
            formBuilder.addFormDataPart(FIELD_FULL_IMAGE, encodeImage(fullImage));
        }
        return formBuilder.build();
    }

    /**
     * Compresses at JPEG quality 100 and Base64-encodes with DEFAULT flags, which insert line
     * breaks into the output text.
     */
    private String encodeImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            ACTION_PORTAL,
            ACTION_IDENTIFY,
            ACTION_OPEN,
            ACTION_CLOSE,
            ACTION_PAUSE,
            ACTION_REOPEN
    })
    public @interface Action {
    }

}
