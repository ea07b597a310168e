/*
 * Lets the user pick photos from a two-item action sheet, either the camera or the Matisse gallery
 * picker, then compresses the chosen images and reports their file paths. The outcome arrives in
 * onActivityResult, so the host Activity must forward its results here: request code 300 for the
 * camera and 200 for the gallery. The listener, activity and imagePath fields are filled by
 * seleImage and the camera launch, then read later in onActivityResult, so one pick should finish
 * before the next one starts. Compression runs asynchronously, and the listener fires once every
 * image has come back.
 */
package top.valravia.library.image;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.yuyh.library.imgsel.R;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import top.valravia.library.manager.ImageManager;
import top.valravia.library.other.DirConfig;
import top.valravia.library.utils.FileUtil;
import top.valravia.library.utils.StringUtil;
import top.valravia.library.utils.UriToPathUtil;
import top.valravia.library.widget.ActionSheetDialog;

public class DefaultPhotoProxy implements IPhotoProxy {

    private static final String TAG = "DefaultPhotoProxy";
    /**
     * Receives the final path list. It is replaced on each seleImage call, so only the latest
     * caller is notified.
     */
    private IPhotoListener listener;
    /**
     * Path of the file the camera was asked to write. It is read back when code 300 returns.
     */
    private String imagePath;
    /**
     * Target directory for the compressed copies made by ImageManager.compress.
     */
    private String imageDir = DirConfig.HOME_IMAGE;
    /**
     * Activity from the last seleImage call. onActivityResult uses its application context for
     * compression and for Uri-to-path lookups.
     */
    private Activity activity;

    @Override
    public void seleImage(Activity activity, Boolean cut, int maxCount, IPhotoListener listener) {
        // Both are stored before the sheet is shown because the results come back later through
        // onActivityResult, not through this call.
        this.listener = listener;
        this.activity = activity;
        new ActionSheetDialog(activity).builder().setTitle("请选择图片")
                .setCancelable(true).setCanceledOnTouchOutside(true)
                .addSheetItem("相机", ActionSheetDialog.SheetItemColor.Blue, which -> {
                    // The file is named by the current time in milliseconds, so separate shots get
                    // separate files.
                    File imageFile = new File(DirConfig.HOME_IMAGE,
                            System.currentTimeMillis() + ".jpg");
                    File parentFile = imageFile.getParentFile();
                    // Creates the image directory if it is missing; takePicture puts its own file
                    // in the same directory.
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    // takePicture overwrites this with its own freshly named file, so the value
                    // read at code 300 is the one set there.
                    imagePath = imageFile.getAbsolutePath();
                    takePicture(activity, Uri.fromFile(imageFile), 300);
                }).addSheetItem("相册", ActionSheetDialog.SheetItemColor.Blue, which -> selecteImage(activity, maxCount, 200)).show();
    }

    /**
     * Starts the camera with EXTRA_OUTPUT pointing at a new file, so the photo lands at imagePath
     * and not in the result Intent; the Uri sent to the camera is built here from that file.
     */
    private void takePicture(Activity activity, Uri imageUri, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 判断是否有相机
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            File imageFile = new File(DirConfig.HOME_IMAGE,
                    System.currentTimeMillis() + ".jpg");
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
            // The camera's result comes back to the Activity under requestCode (300 from
            // seleImage).
            activity.startActivityForResult(intent, requestCode);
        } else {
            // Reached when no installed app handles ACTION_IMAGE_CAPTURE.
            Toast.makeText(activity, activity.getString(R.string.open_camera_failure), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the Matisse picker for images and returns the chosen URIs under requestCode.
     */
    public void selecteImage(Activity activity, int maxSize, int requestCode) {
        // maxSize caps how many images can be ticked, and countable numbers them in pick order;
        // the chosen Uris come back in the result Intent, where Matisse.obtainResult reads them.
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

    private void startPhotoZoom(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 3);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // 若为false则表示不返回数据
        intent.putExtra("return-data", false);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on codes 200, 300 and 400 with RESULT_OK, and only 300 and 200 lead to a
        // listener call.
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], " +
                "resultCode = [" + resultCode + "], data = [" + data + "]");
        if (requestCode == 200
                || requestCode == 300
                || requestCode == 400) {
            if (resultCode == Activity.RESULT_OK) {
                // Camera result: the photo is compressed into imageDir, the original is deleted
                // when compression wrote a new file, and the listener gets a one-item list.
                if (requestCode == 300) {
                    if (StringUtil.isNotEmpty(imagePath)) {
                        // The single camera path goes through the same count-until-complete
                        // pattern as the gallery branch.
                        final List<String> pathList = new ArrayList<>();
                        pathList.add(imagePath);
                        final List<String> mList = new ArrayList<>();
                        for (final String path : pathList) {
                            ImageManager.getInstance()
                                    .compress(activity.getApplicationContext(), path, imageDir,
                                            new ImageManager.SimpleImageCompressListener() {
                                                @Override
                                                public void onSuccess(File file) {
                                                    if (!file.getAbsolutePath().equals(path)) {
                                                        FileUtil.deleteFile(path);
                                                    }
                                                    mList.add(file.getAbsolutePath());
                                                    // Fires only when the number of outputs equals the
                                                    // number of inputs, which is 1 here.
                                                    if (mList.size() == pathList.size()) {
                                                        if (listener != null)
                                                            listener.onImageSelecte(mList);
                                                    }
                                                }
                                            });
                        }
                    }
                } else if (requestCode != 400) {
                    // Reached for code 200, the gallery picker.
                    if (data != null) {
                        // Matisse returns content Uris, and each is turned into a filesystem path
                        // that the compressor can read.
                        List<Uri> list = Matisse.obtainResult(data);
                        if (list != null && list.size() > 0) {
                            final List<String> pathList = new ArrayList<>();
                            for (Uri uri : list) {
                                String absolutePath = UriToPathUtil
                                        .getImageAbsolutePath(activity.getApplicationContext(), uri);
                                pathList.add(absolutePath);
                            }
                            // Compression starts only when a listener is set.
                            if (listener != null) {
                                // Outputs are collected in completion order, which can differ from
                                // pick order because each compress call reports separately.
                                final List<String> mList = new ArrayList<>();
                                for (final String path : pathList) {
                                    ImageManager.getInstance()
                                            .compress(activity.getApplicationContext(), path, imageDir,
                                                    new ImageManager.SimpleImageCompressListener() {
                                                        @Override
                                                        public void onSuccess(File file) {
                                                            super.onSuccess(file);
                                                            mList.add(file.getAbsolutePath());
                                                            // With 3 picks, the listener fires on the third
                                                            // completion, whether it came from a real success or
                                                            // from onError.
                                                            if (mList.size() == pathList.size()) {
                                                                if (listener != null)
                                                                    listener.onImageSelecte(mList);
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
    }

    @Override
    public void seleImageAndUpload(Activity activity, final String url, final Map<String,
            Object> params, IPhotoListener listener) {
    }
}
