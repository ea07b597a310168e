/*
 * Builds the dialog in code and downloads inside the fragment itself, through the bean's
 * HttpManager, showing progress on the update button. The library runs the download in a service
 * with a notification. The library also has a close button, which this stub lacks, so a dialog
 * that is not forced closes only through cancelling (such as the back key) or "忽略此版本".
 */
package com.vector.update_app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Stand-in for com.vector.update_app.UpdateDialogFragment (the library is not served). It shows
 * the UpdateAppBean found under "update_dialog_values": the new version, its size and its log.
 * The update button downloads the apk through the bean's HttpManager into its target path and
 * then hands it to Android's installer. "忽略此版本" remembers the version, and the dialog closes
 * itself when it is shown again for that version.
 */
public class UpdateDialogFragment extends DialogFragment {

    public static final String KEY = "update_dialog_values";
    private static final String PREFS = "update_app";
    private static final String IGNORE_VERSION = "ignore_version";

    private UpdateAppBean bean;
    private Button updateButton;

    public static UpdateDialogFragment newInstance(Bundle args) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        bean = (UpdateAppBean) getArguments().getSerializable(KEY);
        if (bean.isConstraint()) {
            setCancelable(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(context);
        title.setText("是否升级到" + bean.getNewVersion() + "版本？");
        title.setTextSize(18);
        title.setTextColor(Color.BLACK);
        layout.addView(title);
        TextView size = new TextView(context);
        size.setText("新版本大小：" + bean.getTargetSize());
        size.setPadding(0, padding / 2, 0, 0);
        layout.addView(size);
        TextView log = new TextView(context);
        log.setText(bean.getUpdateLog());
        log.setPadding(0, padding / 2, 0, padding);
        layout.addView(log);

        updateButton = new Button(context);
        updateButton.setText("立即升级");
        updateButton.setOnClickListener(v -> download());
        layout.addView(updateButton);
        if (bean.isShowIgnoreVersion() && !bean.isConstraint()) {
            TextView ignore = new TextView(context);
            ignore.setText("忽略此版本");
            ignore.setGravity(Gravity.CENTER);
            ignore.setPadding(0, padding / 2, 0, 0);
            ignore.setOnClickListener(v -> {
                prefs().edit().putString(IGNORE_VERSION, bean.getNewVersion()).apply();
                dismiss();
            });
            layout.addView(ignore);
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!bean.isConstraint()
                && bean.getNewVersion().equals(prefs().getString(IGNORE_VERSION, null))) {
            dismiss();
        }
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void download() {
        updateButton.setEnabled(false);
        updateButton.setText("下载中...");
        String fileName = Uri.parse(bean.getApkFileUrl()).getLastPathSegment();
        bean.getHttpManager().download(bean.getApkFileUrl(), bean.getTargetPath(),
                fileName != null ? fileName : "update.apk", new HttpManager.FileCallback() {
                    @Override
                    public void onProgress(float progress, long total) {
                        updateButton.setText("下载中 " + (int) (progress * 100) + "%");
                    }

                    @Override
                    public void onResponse(File file) {
                        updateButton.setEnabled(true);
                        updateButton.setText("立即安装");
                        updateButton.setOnClickListener(v -> install(file));
                        install(file);
                    }

                    @Override
                    public void onError(String error) {
                        updateButton.setEnabled(true);
                        updateButton.setText("立即升级");
                        Toast.makeText(updateButton.getContext(), "下载失败：" + error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * The apk is shared through the app's FileProvider (authority: package name + ".fileprovider").
     */
    private void install(File file) {
        Context context = updateButton.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
