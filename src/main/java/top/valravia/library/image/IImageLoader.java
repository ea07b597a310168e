/*
 * Contract for showing an image in an ImageView from a path string or from a File.
 */
package top.valravia.library.image;

import android.widget.ImageView;

import java.io.File;

public interface IImageLoader {


    void display(ImageView imageView, String path);

    void display(ImageView imageView, File file);
}
