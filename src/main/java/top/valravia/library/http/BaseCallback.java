/*
 * Abstract base adding nothing to IHttpCallback, shared by the typed callbacks.
 */
package top.valravia.library.http;

public abstract class BaseCallback<T> implements IHttpCallback<T> {
}
