/*
 * Receives a request's outcome: the response body as a string, or the error.
 */
package top.valravia.library.http;

public interface IHttpCallback<T> {

    void onSuccess(String json);

    void onFail(Throwable e);
}
