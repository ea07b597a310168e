/*
 * Singleton that runs the whole photo-pick flow: an action sheet offers camera or gallery, the
 * results are compressed, optionally cropped to a square, and delivered as file paths to an
 * ImageSelecteListener. popSelecte stores the listener, the Activity and the crop flag in shared
 * fields, and the host must then forward onActivityResult here so the flow can continue. Request
 * codes link the steps: 300 for the camera, 200 for the gallery, 400 for the system crop, and
 * UCrop.REQUEST_CROP when the system crop could not be started. Because this state lives in one
 * shared instance, a second popSelecte before the first finishes redirects the results.
 */
package top.valravia.library.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.yalantis.ucrop.UCrop;
import com.yuyh.library.imgsel.R;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import top.valravia.library.other.DirConfig;
import top.valravia.library.utils.FileUtil;
import top.valravia.library.utils.StringUtil;
import top.valravia.library.utils.UriToPathUtil;
import top.valravia.library.widget.ActionSheetDialog;

public class PhotoManager {

    private static final PhotoManager ourInstance = new PhotoManager();
    /**
     * Kept in a field so the sheet's click handlers can dismiss it.
     */
    public ActionSheetDialog dialog;
    /**
     * Path of the current camera file or, when cropping, of the compressed file handed to the
     * crop; code 400 returns this value.
     */
    public String imagePath;
    private String imageDir = DirConfig.HOME_IMAGE;
    private ImageSelecteListener imageSelecteListener;
    /**
     * Activity from popSelecte. It supplies the compression context and starts the crop, including
     * the UCrop fallback.
     */
    private Activity context;
    private static final String TAG = "PhotoManager";
    /**
     * When true, the first compressed image is cropped before the listener is called.
     */
    private boolean cutting = false;

    public static PhotoManager getInstance() {
        return ourInstance;
    }

    private PhotoManager() {
    }

    public void init() {
        // Creates the image directory ahead of use; popSelecte's camera item also creates it on
        // demand.
        File file = new File(imageDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * The FileProvider authority here is the package name plus ".fileprovider" and must match the
     * manifest, as in DefaultPhotoProxy.
     */
    private void takePicture(Activity activity, Uri imageUri, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Launches only when some installed app handles image capture.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            File imageFile = new File(DirConfig.HOME_IMAGE,
                    System.currentTimeMillis() + ".jpg");
            // Stored before the launch because the camera writes to this file and code 300 reads
            // it back.
            imagePath = imageFile.getAbsolutePath();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(
                        activity,
                        activity.getPackageName() + ".fileprovider",
                        imageFile);
            } else {
                imageUri = Uri.fromFile(imageFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            activity.startActivityForResult(intent, requestCode);
        } else {
            Toast.makeText(activity, activity.getString(R.string.open_camera_failure), Toast.LENGTH_SHORT).show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], " +
                "resultCode = [" + resultCode + "], data = [" + data + "]");
        // A cancelled or failed result does nothing, and the listener is not called.
        if (resultCode == Activity.RESULT_OK) {
            // Camera result: the captured file is compressed, then either cropped or delivered.
            if (requestCode == 300) {
                if (StringUtil.isNotEmpty(imagePath)) {
                    final List<String> pathList = new ArrayList<>();
                    pathList.add(imagePath);
                    final List<String> mList = new ArrayList<>();
                    for (final String path : pathList) {
                        ImageManager.getInstance()
                                .compress(context.getApplicationContext(), path, imageDir,
                                        new ImageManager.SimpleImageCompressListener() {
                                            @Override
                                            public void onSuccess(File file) {
                                                // The original camera file is deleted only when no
                                                // crop follows and compression wrote a new file.
                                                if (!cutting && !file.getAbsolutePath().equals(path)) {
                                                    FileUtil.deleteFile(path);
                                                }
                                                mList.add(file.getAbsolutePath());
                                                // There is one input, so this is true on the first
                                                // success.
                                                if (mList.size() == pathList.size()) {
                                                    if (cutting) {
                                                        if (mList.size() > 0) {
                                                            // The crop writes its result back over this
                                                            // compressed file, which is why code 400 simply
                                                            // returns imagePath.
                                                            imagePath = mList.get(0);
                                                            startPhotoZoom(context, Uri.fromFile(new File(mList.get(0))), 400);
                                                        }
                                                    } else {
                                                        if (imageSelecteListener != null) {
                                                            imageSelecteListener.onImageSelecte(mList);
                                                        }
                                                    }
                                                }
                                            }
                                        });
                    }
                }
            } else if (requestCode == 400) {
                // The crop replaced the file at imagePath, so the path is returned as is and data
                // is not read.
                if (StringUtil.isNotEmpty(imagePath)) {
                    List<String> list = new ArrayList<>();
                    list.add(imagePath);
                    if (imageSelecteListener != null)
                        imageSelecteListener.onImageSelecte(list);
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // Result of the UCrop fallback: its output Uri is converted back to a file path.
                final Uri resultUri = UCrop.getOutput(data);
                String path = UriToPathUtil.getRealFilePath(context, resultUri);
                List<String> list = new ArrayList<>();
                list.add(path);
                if (imageSelecteListener != null)
                    imageSelecteListener.onImageSelecte(list);
            } else if (requestCode == 200) {
                // Gallery result from Matisse.
                if (data != null) {
                    List<Uri> list = Matisse.obtainResult(data);
                    if (list != null && list.size() > 0) {
                        final List<String> pathList = new ArrayList<>();
                        for (Uri uri : list) {
                            String absolutePath = UriToPathUtil
                                    .getImageAbsolutePath(context.getApplicationContext(), uri);
                            pathList.add(absolutePath);
                        }
                        // Compression starts only when a listener is set.
                        if (imageSelecteListener != null) {
                            final List<String> mList = new ArrayList<>();
                            for (final String path : pathList) {
                                ImageManager.getInstance()
                                        .compress(context.getApplicationContext(), path, imageDir,
                                                new ImageManager.SimpleImageCompressListener() {
                                                    @Override
                                                    public void onSuccess(File file) {
                                                        super.onSuccess(file);
                                                        mList.add(file.getAbsolutePath());
                                                        // Failures sent through onError count too, so for
                                                        // example 3 picks trigger this on the third
                                                        // completion.
                                                        if (mList.size() == pathList.size()) {
                                                            // With cutting on, only the first compressed path is
                                                            // cropped; for example, 3 picks yield a one-item
                                                            // list once code 400 returns.
                                                            if (cutting) {
                                                                if (mList.size() > 0) {
                                                                    imagePath = mList.get(0);
                                                                    startPhotoZoom(context, Uri.fromFile(new File(imagePath)), 400);
                                                                }
                                                            } else {
                                                                if (imageSelecteListener != null) {
                                                                    imageSelecteListener.onImageSelecte(mList);
                                                                }
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                        // An image that cannot be compressed is handed on as picked.
                                                        onSuccess(new File(path));
                                                    }
                                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 选择图片
     *
     * @param context
     * @param listener
     */
    public void popSelecte(final Activity context, boolean cutting, int maxCount,
                           final ImageSelecteListener listener) {
        // Stored before the dialog is shown because onActivityResult, which runs later, reads
        // them.
        this.imageSelecteListener = listener;
        this.context = context;
        this.cutting = cutting;
        dialog = new ActionSheetDialog(context).builder().setTitle("请选择图片")
                .setCancelable(true).setCanceledOnTouchOutside(true)
                .addSheetItem("相机", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog
                        .OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        File imageFile = new File(DirConfig.HOME_IMAGE,
                                System.currentTimeMillis() + ".jpg");
                        File parentFile = imageFile.getParentFile();
                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }
                        // takePicture then replaces this with its own newly named file in the same
                        // directory.
                        imagePath = imageFile.getAbsolutePath();
                        takePicture(context, Uri.fromFile(imageFile), 300);
                        // The sheet is closed once the camera launch has been attempted.
                        dialog.dismiss();
                    }
                }).addSheetItem("相册", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog
                        .OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // The gallery result returns under code 200, up to maxCount images.
                        selecteImage(context, maxCount, 200);
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    public void selecteImage(Activity activity, int requestCode) {
        // Single-image picker.
        selecteImage(activity, 1, requestCode);
    }

    public void selecteImage(Activity activity, int maxSize, int requestCode) {
        Matisse.from(activity)
                .choose(MimeType.ofImage())
                .countable(true)
                .theme(top.valravia.library.R.style.Matisse_Dracula)
                .maxSelectable(maxSize)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }

    /**
     * Asks the system crop activity for a 1:1, 600×600 JPEG written back to the input Uri, so the
     * cropped image replaces the source file and code 400 needs nothing from the result Intent.
     */
    private void startPhotoZoom(Activity activity, Uri uri, int requestCode) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            // crop为true是设置在开启的intent中设置显示的view可以剪裁
            intent.putExtra("crop", "true");
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);
            // aspectX aspectY 是宽高的比例，这里设置正方形
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // outputX,outputY 是剪裁图片的宽高
            intent.putExtra("outputX", 600);
            intent.putExtra("outputY", 600);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true); // no face detection
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // 若为false则表示不返回数据
            intent.putExtra("return-data", false);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            // If the system crop cannot be started, UCrop crops the same Uri in place with the
            // same square ratio and 600 px limit, started from the stored Activity; its result
            // comes back under UCrop.REQUEST_CROP.
            UCrop.of(uri, uri)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(600, 600)
                    .start(context);
        }
    }

    public interface ImageSelecteListener {

        void onImageSelecte(List<String> pathList);
    }

    public void selecteImage(Fragment fragment, int requestCode) {
        // Fragment variant: Matisse delivers the result to the fragment's onActivityResult, which
        // must forward it here.
        selecteImage(fragment, 1, requestCode);
    }

    public void selecteImage(Fragment fragment, int maxSize, int requestCode) {
        Matisse.from(fragment)
                .choose(MimeType.ofImage())
                .countable(true)
                .theme(top.valravia.library.R.style.Matisse_Dracula)
                .maxSelectable(maxSize)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }
}
