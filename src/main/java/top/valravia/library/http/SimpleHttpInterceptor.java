/*
 * Pass-through interceptor that returns the headers, parameters and URL unchanged; a subclass can
 * override just the hooks it needs.
 */
package top.valravia.library.http;

import java.util.Map;

public class SimpleHttpInterceptor implements IHttpInterceptor {

    @Override
    public Map<String, String> interceptorHeader(String url, Map<String, String> headers) {
        return headers;
    }

    @Override
    public Map<String, Object> interceptorParam(String url, Map<String, Object> params) {
        return params;
    }

    @Override
    public String interceptorUrl(String url) {
        return url;
    }
}
