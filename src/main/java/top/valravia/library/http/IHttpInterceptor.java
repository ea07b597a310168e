/*
 * Hooks that rewrite a request's headers, parameters and URL, each given the URL and returning the
 * value to use.
 */
package top.valravia.library.http;

import java.util.Map;

public interface IHttpInterceptor {

    /**
     * 请求头修改
     */
    Map<String, String> interceptorHeader(String url, Map<String, String> headers);

    /**
     * 请求参数修改
     */
    Map<String, Object> interceptorParam(String url, Map<String, Object> params);

    String interceptorUrl(String url);
}
