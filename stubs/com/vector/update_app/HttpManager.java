package com.vector.update_app;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for com.vector.update_app.HttpManager (the library is not served): the network access
 * the update dialog is given through UpdateAppBean.setHttpManager. It travels inside the bean, so
 * it is Serializable. Callbacks are expected on the main thread.
 */
public interface HttpManager extends Serializable {

    void asyncGet(String url, Map<String, String> params, Callback callBack);

    void asyncPost(String url, Map<String, String> params, Callback callBack);

    /**
     * Downloads url into the file fileName in the directory path.
     */
    void download(String url, String path, String fileName, FileCallback callback);

    interface Callback {

        void onResponse(String result);

        void onError(String error);
    }

    interface FileCallback {

        /**
         * @param progress the share downloaded, from 0 to 1
         * @param total    the size in bytes, -1 when unknown
         */
        void onProgress(float progress, long total);

        void onResponse(File file);

        void onError(String error);
    }
}
