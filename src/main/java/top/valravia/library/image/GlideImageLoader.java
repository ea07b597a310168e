/*
 * Implements the image-loader contract with Glide, using the ImageView's own context, for either a
 * path string or a File.
 */
package top.valravia.library.image;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

public class GlideImageLoader implements IImageLoader {

    @Override
    public void display(ImageView imageView, String path) {
        Glide.with(imageView.getContext()).load(path).into(imageView);
    }

    @Override
    public void display(ImageView imageView, File file) {
        Glide.with(imageView.getContext()).load(file).into(imageView);
    }

}
