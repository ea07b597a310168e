/*
 * Contract for GET and POST requests, taking parameters, headers, a loading-dialog flag and a
 * callback for the result.
 */
package top.valravia.library.http;

import java.util.Map;

public interface IHttpProxy {

    void get(String url, boolean showLoading, Map<String, Object> params, Map<String, String> headers, IHttpCallback callback);

    void post(String url, boolean showLoading, Map<String, Object> params, Map<String, String> headers, IHttpCallback callback);
}
