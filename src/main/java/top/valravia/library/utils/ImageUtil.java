package top.valravia.library.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.valravia.library.manager.ThreadManager;

/**
 * The device's images from MediaStore, newest first, each as a map with "path". getAllImage
 * reads them on a worker thread; the list is replaced and the listener told on the main thread.
 */
public class ImageUtil {

    private static final ImageUtil ourInstance = new ImageUtil();
    private List<Map<String, Object>> imageList = new ArrayList<>();
    private ImageLoadFinish imageLoadFinish;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ImageUtil getInstance() {
        return ourInstance;
    }

    private ImageUtil() {
    }

    /**
     * Empty until the first getAllImage has finished.
     */
    public List<Map<String, Object>> getImageList() {
        return imageList;
    }

    public void setImageLoadFinish(ImageLoadFinish imageLoadFinish) {
        this.imageLoadFinish = imageLoadFinish;
    }

    /**
     * Needs the storage read permission.
     */
    public void getAllImage(Activity activity) {
        ContentResolver resolver = activity.getApplicationContext().getContentResolver();
        ThreadManager.getInstance().execute(() -> {
            List<Map<String, Object>> list = new ArrayList<>();
            try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
                while (cursor != null && cursor.moveToNext()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("path", cursor.getString(0));
                    list.add(map);
                }
            }
            handler.post(() -> {
                imageList = list;
                if (imageLoadFinish != null) {
                    imageLoadFinish.onFinish(list);
                }
            });
        });
    }

    public interface ImageLoadFinish {

        void onFinish(List<Map<String, Object>> imageList);
    }
}
