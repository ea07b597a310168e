/*
 * Sends GET and POST requests through one OkHttpClient, putting parameters in the query string for
 * GET and in a form body for POST. Each call adds the headers, may show a loading dialog on the
 * top activity, then enqueues the request. OkHttp calls back on a worker thread, so dialog
 * dismissal and every callback call are posted to a main-looper Handler. All requests share the
 * one dialog field: a new request replaces any dialog still shown, and the first request to finish
 * dismisses it. A body is read on the worker thread and passed to onSuccess as a string; an I/O
 * error or a non-2xx status goes to onFail and, for timeouts and bad statuses, to TUtil.error.
 */
package top.valravia.library.http;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.tu.loadingdialog.LoadingDailog;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;

import top.valravia.library.AppManager;
import top.valravia.library.BaseApplication;
import top.valravia.library.utils.LUtil;
import top.valravia.library.utils.TUtil;

public class OKHttpProxy implements IHttpProxy {

    private OkHttpClient client;
    /**
     * Bound to the main looper, so posted work can touch the dialog and run callbacks on the UI
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The single loading dialog shared by all requests; null when none is held.
     */
    LoadingDailog dialog;

    public OKHttpProxy() {
        // Any exception here is printed and swallowed, which leaves client null.
        try {
            File file = new File(BaseApplication.getContext().getCacheDir(), "cache");
            // 50 * 1024 * 1024 = 52,428,800 bytes, the upper bound on the disk cache.
            int cacheSize = 50 * 1024 * 1024;
            Cache cache = new Cache(file, cacheSize);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            client = new OkHttpClient.Builder()
                    .cache(cache)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each value is sent as its toString(); a null or empty map gives an empty form, and a null
     * value throws NullPointerException at toString().
     */
    public RequestBody makeRequestBody(String url, Map<String, Object> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                builder.add(key, params.get(key).toString());
            }
        }
        return builder.build();
    }

    @Override
    public void post(String url, boolean showLoading, Map<String, Object> params, Map<String, String> headers, IHttpCallback callback) {
        Request.Builder builder = new Request.Builder().url(url).post(makeRequestBody(url, params));
        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                // addHeader keeps earlier values for the same name instead of replacing them.
                builder.addHeader(key, headers.get(key));
            }
        }
        // Shown on the calling thread before enqueueing, so it appears before any response can
        // arrive.
        if (showLoading) {
            showDialog();
        }
        Gson gson = new Gson();
        LUtil.d("url", url);
        LUtil.d("param", gson.toJson(params));
        LUtil.d("header", gson.toJson(headers));
        // The request runs asynchronously; both methods below are called on an OkHttp worker
        // thread.
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    if (callback != null) {
                        callback.onFail(e);
                    }
                    // Only timeouts show a message to the user; other I/O errors reach just onFail
                    // and the log.
                    if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
                        TUtil.error(AppManager.getInstance().getTopActivity(), "连接超时，稍后再试", 2);
                    }
                    LUtil.e("error", e.toString());
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs first, for both good and bad statuses; closeDialog posts the dismissal, so
                // calling it from this worker thread is allowed.
                closeDialog();
                if (response.isSuccessful()) {
                    // string() reads the whole body here on the worker thread, and the text is
                    // captured for the posted lambda.
                    String data = response.body().string();
                    LUtil.i("data", data);
                    if (callback != null) {
                        handler.post(() -> {
                            callback.onSuccess(data);
                        });
                    }
                } else {
                    LUtil.e(response.toString());
                    // Closing releases the connection; message() and toString() come from the
                    // status line and still work afterwards.
                    response.close();
                    handler.post(() -> {
                        if (callback != null) {
                            // The exception carries the reason phrase, e.g. status 404 gives "Not
                            // Found".
                            callback.onFail(new Exception(response.message()));
                        }
                        TUtil.error(AppManager.getInstance().getTopActivity(), response.toString(), 2);
                    });
                }
            }
        });
    }

    /**
     * Dismisses any earlier dialog first, so only one is held; this dialog can't be cancelled by
     * back or an outside tap. An exception is printed and the request still goes ahead without a
     * dialog.
     */
    private void showDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            Activity topActivity = AppManager.getInstance().getTopActivity();
            LoadingDailog.Builder loadBuilder = new LoadingDailog.Builder(topActivity)
                    .setMessage("加载中...")
                    .setCancelable(false)
                    .setCancelOutside(false);
            dialog = loadBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the dismissal to the main looper, so it may be called from any thread; it does nothing
     * if no dialog is showing.
     */
    final void closeDialog() {
        handler.post(() -> {
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void get(String url, boolean showLoading, Map<String, Object> params, Map<String, String> headers, IHttpCallback callback) {
        StringBuffer stringBuffer = new StringBuffer(url);
        if (params != null && !params.isEmpty()) {
            stringBuffer.append("?");
            boolean first = true;
            for (String key : params.keySet()) {
                // separate query pairs
                if (!first) {
                    stringBuffer.append("&");
                }
                first = false;
                stringBuffer.append(key).append("=").append(params.get(key).toString());
            }
        }
        Request.Builder builder = new Request.Builder().url(stringBuffer.toString()).get();
        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                builder.addHeader(key, headers.get(key));
            }
        }
        // Unlike post, this dialog is built inline and can be cancelled by back or an outside tap,
        // and the old dialog is dismissed even when it isn't showing.
        if (showLoading) {
            Activity topActivity = AppManager.getInstance().getTopActivity();
            LoadingDailog.Builder loadBuilder = new LoadingDailog.Builder(topActivity)
                    .setMessage("加载中...")
                    .setCancelable(true)
                    .setCancelOutside(true);
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            dialog = loadBuilder.create();
            dialog.show();
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    if (callback != null) {
                        callback.onFail(e);
                    }
                    if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
                        TUtil.error(AppManager.getInstance().getTopActivity(), "连接超时，稍后再试", 2);
                    }
                    LUtil.e("error", e.toString());
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Posted before the status check, so the dialog closes on success and on error
                // alike.
                handler.post(() -> {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                });
                if (response.isSuccessful()) {
                    String data = response.body().string();
                    LUtil.i("data", data);
                    // This catch only covers posting; the callback runs later on the main thread,
                    // outside this try.
                    try {
                        if (callback != null) {
                            handler.post(() -> {
                                callback.onSuccess(data);
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    LUtil.e(response.toString());
                    response.close();
                    // Same error path as post: onFail gets the reason phrase and the full response
                    // text is shown.
                    handler.post(() -> {
                        if (callback != null) {
                            callback.onFail(new Exception(response.message()));
                        }
                        TUtil.error(AppManager.getInstance().getTopActivity(), response.toString(), 2);
                    });
                }
            }
        });
    }
}
