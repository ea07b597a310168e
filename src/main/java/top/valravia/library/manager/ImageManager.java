/*
 * Singleton that wraps two image services: compression through the Luban library, and display
 * through a pluggable IImageLoader that becomes a GlideImageLoader on first display if none was
 * set. compress forwards Luban's callbacks to an ImageCompressListener, and
 * SimpleImageCompressListener lets callers override only the callbacks they need.
 */
package top.valravia.library.manager;

import android.content.Context;
import android.widget.ImageView;

import java.io.File;

import top.valravia.library.image.GlideImageLoader;
import top.valravia.library.image.IImageLoader;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class ImageManager {

    private static final ImageManager ourInstance = new ImageManager();
    private IImageLoader imageLoader;

    /**
     * Runs asynchronously through launch(). Luban leaves images of 200 KB or less uncompressed,
     * and onSuccess then receives the original file, which is why callers compare paths before
     * deleting the source.
     */
    public void compress(Context applicationContext, String imagePath, String imageDir, final ImageCompressListener
            listener) {
        Luban.with(applicationContext.getApplicationContext())
                .load(imagePath) // 传入要压缩的图片
                .ignoreBy(200)
                .setTargetDir(imageDir)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        // A null listener is allowed; each callback is then skipped.
                        if (listener != null) {
                            listener.onStart();
                        }
                    }

                    @Override
                    public void onSuccess(File file) {
                        if (listener != null) {
                            listener.onSuccess(file);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            listener.onError(e);
                        }
                    }
                }).launch();
    }

    public static ImageManager getInstance() {
        return ourInstance;
    }

    public void setImageLoader(IImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public IImageLoader getImageLoader() {
        return imageLoader;
    }

    private ImageManager() {
    }

    public void display(ImageView imageView, String path) {
        // If no loader was set, a GlideImageLoader is created here and kept for later calls.
        if (imageLoader == null)
            imageLoader = new GlideImageLoader();
        imageLoader.display(imageView, path);

    }

    public void display(ImageView imageView, File file) {
        if (imageLoader == null)
            imageLoader = new GlideImageLoader();
        imageLoader.display(imageView, file);
    }

    public interface ImageCompressListener {

        void onStart();

        void onSuccess(File file);

        void onError(Throwable e);
    }


    /**
     * A no-op adapter, so callers override only onSuccess or onError.
     */
    public static class SimpleImageCompressListener implements ImageCompressListener {


        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(File file) {

        }

        @Override
        public void onError(Throwable e) {

        }
    }
}
