/*
 * Contract for picking photos from an Activity: the implementation starts a picker, the host
 * forwards its onActivityResult calls here, and the chosen file paths come back through
 * IPhotoListener.
 */
package top.valravia.library.image;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.Map;

public interface IPhotoProxy {

    /**
     * 通知
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void seleImage(Activity activity, Boolean cut, int maxCount, IPhotoListener iPhotoListener);

    void seleImageAndUpload(Activity activity, String url, Map<String, Object> params, IPhotoListener iPhotoListener);

    interface IPhotoListener {

        void onImageSelecte(List<String> pathList);
    }
}
