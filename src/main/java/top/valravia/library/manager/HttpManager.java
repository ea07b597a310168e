/*
 * Singleton front for HTTP GET and POST requests. Each full-argument call creates an OKHttpProxy
 * on first use if no proxy was set, passes the url, params and header through every registered
 * interceptor in list order, and hands the rewritten values to the proxy. Interceptors and the
 * proxy are shared by all callers, so registering them once at startup affects every later
 * request.
 */
package top.valravia.library.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import top.valravia.library.http.IHttpCallback;
import top.valravia.library.http.IHttpInterceptor;
import top.valravia.library.http.IHttpProxy;
import top.valravia.library.http.OKHttpProxy;

/**
 * Process-wide entry point for HTTP calls. The shorter overloads default showLoading to false and
 * params and header to null, so proxies and interceptors must accept null maps.
 */
public class HttpManager {

    private static final HttpManager ourInstance = new HttpManager();
    /**
     * The backend that actually sends requests. setHttp replaces it; otherwise the first request
     * creates an OKHttpProxy.
     */
    private IHttpProxy http;
    /**
     * Interceptors run in insertion order. getInterceptor returns this live list, and
     * setInterceptor keeps the caller's own list object, so later changes to that list affect
     * later requests.
     */
    private List<IHttpInterceptor> mInterceptor = new ArrayList<>();

    public static HttpManager getInstance() {
        return ourInstance;
    }

    private HttpManager() {

    }

    public void addInterceptor(IHttpInterceptor interceptor) {
        // Adding the same interceptor twice makes it run twice, and removeInterceptor drops one
        // occurrence.
        mInterceptor.add(interceptor);
    }

    public void removeInterceptor(IHttpInterceptor interceptor) {
        mInterceptor.remove(interceptor);
    }

    public List<IHttpInterceptor> getInterceptor() {
        return mInterceptor;
    }

    public void setInterceptor(List<IHttpInterceptor> interceptor) {
        mInterceptor = interceptor;
    }

    public void setHttp(IHttpProxy http) {
        this.http = http;
    }

    public IHttpProxy getHttp() {
        return http;
    }


    public void get(String url, IHttpCallback callback) {
        get(url, false, null, null, callback);
    }

    public void get(String url, boolean showLoading, IHttpCallback callback) {
        get(url, showLoading, null, null, callback);
    }

    public void get(String url, Map<String, Object> params, IHttpCallback callback) {
        get(url, false, params, null, callback);
    }

    public void get(String url, boolean showLoading, Map<String, Object> params, IHttpCallback callback) {
        get(url, showLoading, params, null, callback);
    }

    public void get(String url, Map<String, Object> params, Map<String, String> header, IHttpCallback callback) {
        get(url, false, params, header, callback);
    }

    public void get(String url, boolean showLoading, Map<String, Object> params, Map<String, String> header, IHttpCallback callback) {
        // Lazy default, so a request works even if setHttp was never called.
        if (http == null) {
            http = new OKHttpProxy();
        }
        if (mInterceptor.size() > 0) {
            // Each interceptor sees the output of the ones before it, and its param and header
            // hooks receive the url it has just rewritten. For example, with interceptors A then
            // B, the final url is B.interceptorUrl(A.interceptorUrl(url)).
            for (IHttpInterceptor interceptor : mInterceptor) {
                url = interceptor.interceptorUrl(url);
                params = interceptor.interceptorParam(url, params);
                header = interceptor.interceptorHeader(url, header);
            }
        }
        http.get(url, showLoading, params, header, callback);
    }

    public void post(String url, IHttpCallback callback) {
        post(url, false, null, null, callback);
    }

    public void post(String url, boolean showLoading, IHttpCallback callback) {
        post(url, showLoading, null, null, callback);
    }

    public void post(String url, Map<String, Object> params, IHttpCallback callback) {
        post(url, false, params, null, callback);
    }

    public void post(String url, boolean showLoading, Map<String, Object> params, IHttpCallback callback) {
        post(url, showLoading, params, null, callback);
    }

    public void post(String url, Map<String, Object> params, Map<String, String> header, IHttpCallback callback) {
        post(url, false, params, header, callback);
    }

    public void post(String url, boolean showLoading, Map<String, Object> params, Map<String, String> header, IHttpCallback callback) {
        // Same lazy default and interceptor chain as the full get overload, ending in the proxy's
        // post.
        if (http == null) {
            http = new OKHttpProxy();
        }
        if (mInterceptor.size() > 0) {
            for (IHttpInterceptor interceptor : mInterceptor) {
                url = interceptor.interceptorUrl(url);
                params = interceptor.interceptorParam(url, params);
                header = interceptor.interceptorHeader(url, header);
            }
        }
        http.post(url, showLoading, params, header, callback);
    }

}
