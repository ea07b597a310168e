/*
 * Convenience POST overloads that all pass through the five-argument post. Omitted arguments
 * default to showing a loading indicator and to null params and headers. That post turns the
 * relative url into a full one with Config.getURL and hands it to HttpManager, wrapped in a
 * ResultCallback. The caller's lambda therefore runs only when the response code is "200".
 */
package net.calneto.wkapp.http

import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.config.Config
import top.valravia.library.manager.HttpManager

class Http {

    companion object {

        fun <T> post(
            url: String,
            callback: (ResultBean<T>) -> Unit
        ) {
            post(url, true, null, null, callback)
        }

        fun <T> post(
            url: String,
            showLoading: Boolean,
            callback: (ResultBean<T>) -> Unit
        ) {
            post(url, showLoading, null, null, callback)
        }

        fun <T> post(
            service: String,
            url: String,
            param: Map<String, *>,
            callback: (ResultBean<T>) -> Unit
        ) {
            post(url, true, param, null, callback)
        }

        fun <T> post(
            url: String,
            showLoading: Boolean,
            param: Map<String, *>,
            callback: (ResultBean<T>) -> Unit
        ) {
            post(url, showLoading, param, null, callback)
        }

        /**
         * The only overload that sends a request; every other one fills in defaults and calls this
         * one.
         */
        fun <T> post(
            url: String,
            showLoading: Boolean,
            param: Map<String, *>?,
            header: Map<String, String>?,
            callback: (ResultBean<T>) -> Unit
        ) {
            HttpManager.getInstance()
                .post(
                    Config.getURL(url),
                    showLoading,
                    param,
                    header,
                    ResultCallback(callback)
                )
        }

        /**
         * Takes both params and headers and always shows the loading indicator.
         */
        fun <T> post(
            url: String,
            param: Map<String, *>,
            header: Map<String, String>,
            callback: (ResultBean<T>) -> Unit
        ) {
            post(url, true, param, header, callback)
        }
    }

}
