/*
 * Callback taking the raw response string; failures are ignored unless onFail is overridden.
 */
package top.valravia.library.http;

public abstract class StringCallback extends BaseCallback<String> {

    @Override
    public abstract void onSuccess(String json);

    @Override
    public void onFail(Throwable e) {
    }
}
