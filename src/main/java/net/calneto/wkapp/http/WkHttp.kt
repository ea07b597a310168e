/*
 * POST helpers like Http's, except that each one also takes an optional error lambda. Every
 * overload forwards to the six-argument post, defaulting showLoading to true and params and
 * headers to null. That post resolves the url with Config.getURL and sends it through HttpManager
 * with a WkCallback. So callback runs on code "200", and error receives the message on any other
 * response that carries one. Passing null for error leaves only the error toast.
 */
package net.calneto.wkapp.http

import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.config.Config
import top.valravia.library.manager.HttpManager

object WkHttp {

    fun <T> post(
        url: String,
        callback: (ResultBean<T>) -> Unit,
        error: ((String) -> Unit)?
    ) {
        post(
            url,
            true,
            null,
            null,
            callback,
            error
        )
    }

    fun <T> post(
        url: String,
        showLoading: Boolean,
        callback: (ResultBean<T>) -> Unit,
        error: ((String) -> Unit)?
    ) {
        post(
            url,
            showLoading,
            null,
            null,
            callback,
            error
        )
    }

    fun <T> post(
        url: String,
        param: Map<String, *>,
        callback: (ResultBean<T>) -> Unit,
        error: ((String) -> Unit)?
    ) {
        post(
            url,
            true,
            param,
            null,
            callback,
            error
        )
    }

    fun <T> post(
        url: String,
        showLoading: Boolean,
        param: Map<String, *>,
        callback: (ResultBean<T>) -> Unit,
        error: ((String) -> Unit)?
    ) {
        post(
            url,
            showLoading,
            param,
            null,
            callback,
            error
        )
    }

    /**
     * The only overload that sends a request; each of the others fills in defaults and calls this
     * one.
     */
    fun <T> post(
        url: String,
        showLoading: Boolean,
        param: Map<String, *>?,
        header: Map<String, String>?,
        callback: (ResultBean<T>) -> Unit,
        error: ((String) -> Unit)?
    ) {
        HttpManager.getInstance()
            .post(
                Config.getURL(url),
                showLoading,
                param, header,
                WkCallback(callback, error)
            )
    }

    /**
     * Takes both params and headers and always shows the loading indicator.
     */
    fun <T> post(
        url: String,
        param: Map<String, *>,
        header: Map<String, String>,
        callback: (ResultBean<T>) -> Unit,
        error: ((String) -> Unit)?
    ) {
        post(
            url,
            true,
            param,
            header,
            callback,
            error
        )
    }
}
