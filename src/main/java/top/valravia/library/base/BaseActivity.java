/*
 * Supplies a base activity that other screens extend for navigation, status-bar styling, runtime
 * permission requests and user feedback. Navigation wraps startActivity and
 * startActivityForResult, and results coming back go first to the PhotoManager singleton and then
 * to every attached support fragment. Permission requests go through RxPermissions and end either
 * in the onPermissions hook or in an error toast followed by the permission settings. Message
 * helpers delegate to TUtil with a default duration of 2. A single loading dialog is held in a
 * field, replaced by each loading call and dismissed by hide or on destroy.
 */
package top.valravia.library.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.android.tu.loadingdialog.LoadingDailog;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import top.valravia.library.manager.PhotoManager;
import top.valravia.library.utils.SettingUtil;
import top.valravia.library.utils.TUtil;

public class BaseActivity extends AppCompatActivity implements IToast {

    protected static final String TAG = "activity";
    /**
     * Holds at most one loading dialog; loading replaces it and hide sets it back to null.
     */
    private LoadingDailog dialog;
    /**
     * Assigned in onCreate so lambdas such as the permission callback can pass the activity as a
     * context; it stays null until onCreate runs.
     */
    public Activity self;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
    }

    public void jump(Class<? extends Activity> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    public void jump(Class<? extends Activity> cls, int requestCode) {
        Intent intent = new Intent(this, cls);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The first block needs Lollipop for the layout flags and the transparent status bar, and the
     * second needs Marshmallow for the light-status-bar flag; on older versions the matching block
     * is skipped.
     */
    public void setStatusBarText(boolean isClear, boolean isDarkText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = decorView.getSystemUiVisibility();
            // When true, the flags read from the decor view are replaced by just the fullscreen
            // and stable layout flags, so content draws under the transparent bar and the other
            // bits read are dropped; when false, only those two bits are cleared and the rest are
            // kept.
            if (isDarkText) {
                option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            } else {
                option &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                option &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Reads the visibility again so it builds on what the Lollipop block just set; isClear
        // sets the light-status-bar bit, which gives dark status icons, and false clears it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            int option = decorView.getSystemUiVisibility();
            if (isClear) {
                option |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                option &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(option);
        }
    }

    /**
     * Called once for each granted permission; it is empty here so subclasses can override it to
     * react.
     */
    protected void onPermissions(Permission permission) {
    }

    /**
     * requestEach emits one Permission result per requested name, so the callback runs once for
     * each name. A denied permission gets the same error toast and jump to settings whether or not
     * a rationale should be shown; only the log line differs.
     */
    public void needPermissions(String... permissions) {
        new RxPermissions(this)
                .requestEach(permissions)
                .subscribe(permission -> {
                    if (permission.granted) {
                        Log.d(TAG, permission.name + " is granted.");
                        onPermissions(permission);
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        Log.d(TAG, permission.name + " is denied. More info should be provided.");
                        TUtil.error(self, "请打开"
                                + permission.name + "权限", 2);
                        toSetting();
                    } else {
                        Log.d(TAG, permission.name + " is denied.");
                        TUtil.error(self, "请打开"
                                + permission.name + "权限", 2);
                        toSetting();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo manager sees every result first, whatever the request code, before any
        // fragment does.
        PhotoManager.getInstance().onActivityResult(requestCode, resultCode, data);
        // Each fragment in the support fragment manager also gets the result, so a fragment can
        // react to a request the activity started; a null or empty list skips the loop.
        if (getSupportFragmentManager().getFragments() != null
                && getSupportFragmentManager().getFragments().size() > 0) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void toSetting() {
        SettingUtil.toPermission(this);
    }

    /**
     * The single-argument variants fill in a duration of 2 for TUtil; the two-argument forms
     * implement IToast.
     */
    public void success(@NonNull String text) {
        TUtil.success(this, text, 2);
    }

    @Override
    public void success(@NonNull String text, int duration) {
        TUtil.success(this, text, duration);
    }

    public void info(@NonNull String text) {
        TUtil.info(this, text, 2);
    }

    @Override
    public void info(@NonNull String text, int duration) {
        TUtil.info(this, text, duration);
    }

    public void normal(@NonNull String text) {
        TUtil.normal(this, text, 2);
    }

    @Override
    public void normal(@NonNull String text, int duration) {
        TUtil.normal(this, text, duration);
    }

    public void warning(@NonNull String text) {
        TUtil.warning(this, text, 2);
    }

    @Override
    public void warning(@NonNull String text, int duration) {
        TUtil.warning(this, text, duration);
    }

    public void error(@NonNull String text) {
        TUtil.error(this, text, 2);
    }

    @Override
    public void error(@NonNull String text, int duration) {
        TUtil.error(this, text, duration);
    }

    public void loading() {
        loading("加载中...");
    }

    @Override
    public void loading(@NonNull String text) {
        // A back press can cancel this dialog but a touch outside it cannot. Any dialog still
        // showing is dismissed before the new one is shown, so repeated calls leave one dialog on
        // screen.
        LoadingDailog.Builder loadBuilder = new LoadingDailog.Builder(this)
                .setMessage(text)
                .setCancelable(true)
                .setCancelOutside(false);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = loadBuilder.create();
        dialog.show();
    }

    @Override
    public void hide() {
        // With no dialog showing this does nothing, so hide may be called more than once.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The loading dialog's window goes with the activity.
        hide();
        super.onDestroy();
    }

}
