/*
 * Compresses one image file on a background thread and reports start, success or error to the
 * listener on the main thread. Files of at most ignoreBy KB (100 by default) come back untouched.
 * Larger ones are subsampled by powers of two until their long side is at most 1280 px, then saved
 * as quality-60 JPEG in the target directory, or in the cache directory if none is set.
 */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for top.zibin.luban.Luban (the library is not served). An image larger than ignoreBy
 * KB is decoded at most 1280 px on its long side and written as a JPEG of quality 60 into the
 * target directory; a smaller one is handed back as it is. The work runs on its own thread and
 * the listener is called on the main thread.
 */
public class Luban {

    private static final int MAX_SIDE = 1280;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private String path;
        private int ignoreBy = 100;
        private String targetDir;
        private OnCompressListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(String path) {
            this.path = path;
            return this;
        }

        public Builder ignoreBy(int size) {
            this.ignoreBy = size;
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        public void launch() {
            handler.post(() -> listener.onStart());
            new Thread(() -> {
                try {
                    File file = compress();
                    handler.post(() -> listener.onSuccess(file));
                } catch (Exception e) {
                    handler.post(() -> listener.onError(e));
                }
            }).start();
        }

        private File compress() throws IOException {
            File source = new File(path);
            if (source.length() <= ignoreBy * 1024L) {
                return source;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int side = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (side / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                throw new IOException("无法解码图片: " + path);
            }
            File dir = new File(targetDir != null ? targetDir : context.getCacheDir().getPath());
            dir.mkdirs();
            File target = new File(dir, System.currentTimeMillis() + "_" + source.getName().hashCode() + ".jpg");
            try (OutputStream out = new FileOutputStream(target)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
            } finally {
                bitmap.recycle();
            }
            return target;
        }
    }
}
