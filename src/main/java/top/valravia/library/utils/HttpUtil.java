package top.valravia.library.utils;

import java.io.File;
import java.net.URLConnection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import top.valravia.library.http.IHttpInterceptor;
import top.valravia.library.http.OKHttpProxy;
import top.valravia.library.http.StringCallback;
import top.valravia.library.manager.HttpManager;

/**
 * Multipart uploads. The request goes through OKHttpProxy.post, so the loading dialog, the
 * main-thread callbacks and the error toasts are the same as for a form POST; only the body is
 * multipart. HttpManager's interceptors are applied first, as for every other request. Call it on
 * the main thread.
 */
public class HttpUtil extends OKHttpProxy {

    private static HttpUtil ourInstance;
    /**
     * File parts of the upload being sent; post reads them through makeRequestBody before it
     * returns.
     */
    private final List<Map.Entry<String, File>> fileParts = new ArrayList<>();

    public static synchronized HttpUtil getInstance() {
        if (ourInstance == null) {
            ourInstance = new HttpUtil();
        }
        return ourInstance;
    }

    private HttpUtil() {
    }

    /**
     * File values of params are sent as file parts, the others as text fields.
     */
    public void upload(String url, boolean showLoading, Map<String, Object> params,
                       Map<String, Object> headers, StringCallback callback) {
        upload(url, showLoading, params, null, headers, callback);
    }

    /**
     * Like the shorter upload; each entry of every map in files is one more file part, so a name
     * may repeat. Null values are left out.
     */
    public synchronized void upload(String url, boolean showLoading, Map<String, Object> params,
                                    List<? extends Map<String, File>> files, Map<String, Object> headers,
                                    StringCallback callback) {
        Map<String, Object> fields = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() instanceof File) {
                    fileParts.add(new AbstractMap.SimpleEntry<>(entry.getKey(), (File) entry.getValue()));
                } else if (entry.getValue() != null) {
                    fields.put(entry.getKey(), entry.getValue());
                }
            }
        }
        if (files != null) {
            for (Map<String, File> map : files) {
                fileParts.addAll(map.entrySet());
            }
        }
        Map<String, String> header = new HashMap<>();
        if (headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                header.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        for (IHttpInterceptor interceptor : HttpManager.getInstance().getInterceptor()) {
            url = interceptor.interceptorUrl(url);
            fields = interceptor.interceptorParam(url, fields);
            header = interceptor.interceptorHeader(url, header);
        }
        try {
            post(url, showLoading, fields, header, callback);
        } finally {
            fileParts.clear();
        }
    }

    /**
     * The text fields, then the pending file parts, each file with its name and a content type
     * guessed from that name.
     */
    @Override
    public RequestBody makeRequestBody(String url, Map<String, Object> params) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue().toString());
            }
        }
        for (Map.Entry<String, File> part : fileParts) {
            File file = part.getValue();
            String type = URLConnection.guessContentTypeFromName(file.getName());
            builder.addFormDataPart(part.getKey(), file.getName(),
                    RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
        }
        return builder.build();
    }
}
