/*
 * A base fragment that inflates a layout chosen by subclasses, keeps the attached Context for
 * navigation and TUtil messages, and creates an RxPermissions instance once its view exists.
 * onAttach must run before the context-based helpers are used, and onViewCreated before
 * permissions is usable. Changes to the visibility hint are mapped onto onResume and onPause. A
 * single loading dialog is managed as in the activity base class, except that the user cannot
 * cancel it.
 */
package top.valravia.library.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.tu.loadingdialog.LoadingDailog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.Objects;

import top.valravia.library.utils.TUtil;

public abstract class BaseFragment extends Fragment implements IToast {

    /**
     * Set in onAttach; it is null before the fragment is attached, and jump, the message helpers
     * and loading all depend on it.
     */
    public Context context;
    private LoadingDailog dialog;
    /**
     * Null until onViewCreated builds it from the host activity.
     */
    public RxPermissions permissions;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible calls onResume only when the fragment is already resumed, so the hook
        // does not run ahead of the real lifecycle; becoming hidden calls onPause in every case.
        if (isVisibleToUser && isResumed()) {
            onResume();
        } else if (!isVisibleToUser) {
            onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getUserVisibleHint();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A layout id of 0, the default, yields an empty View built from the attached context
        // instead of inflating anything.
        if (getLayoutID() == 0) {
            return new View(context);
        }
        return inflater.inflate(getLayoutID(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireNonNull throws a NullPointerException here when the fragment has no host
        // activity, rather than passing null to RxPermissions.
        permissions = new RxPermissions(Objects.requireNonNull(getActivity()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public void jump(Class<? extends Activity> cls) {
        // Started from the stored context rather than from the fragment, so this form needs
        // onAttach to have run. The request-code form below uses the fragment's own
        // startActivityForResult, so that result comes back through this fragment's
        // onActivityResult.
        Intent intent = new Intent(context, cls);
        context.startActivity(intent);
    }

    public void jump(Class<? extends Activity> cls, int requestCode) {
        Intent intent = new Intent(context, cls);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The single-argument helpers pass a default duration of 2 to TUtil.
     */
    public void success(@NonNull String text) {
        TUtil.success(context, text, 2);
    }

    @Override
    public void success(@NonNull String text, int duration) {
        TUtil.success(context, text, duration);
    }

    public void info(@NonNull String text) {
        TUtil.info(context, text, 2);
    }

    @Override
    public void info(@NonNull String text, int duration) {
        TUtil.info(context, text, duration);
    }

    public void normal(@NonNull String text) {
        TUtil.normal(context, text, 2);
    }

    @Override
    public void normal(@NonNull String text, int duration) {
        TUtil.normal(context, text, duration);
    }

    public void warning(@NonNull String text) {
        TUtil.warning(context, text, 2);
    }

    @Override
    public void warning(@NonNull String text, int duration) {
        TUtil.warning(context, text, duration);
    }

    public void error(@NonNull String text) {
        TUtil.error(context, text, 2);
    }

    @Override
    public void error(@NonNull String text, int duration) {
        TUtil.error(context, text, duration);
    }

    public void loading() {
        loading("加载中...");
    }

    @Override
    public void loading(@NonNull String text) {
        // Unlike the activity version, neither a back press nor an outside touch cancels this
        // dialog, so only hide or onDestroy removes it; a dialog already showing is dismissed
        // first.
        LoadingDailog.Builder loadBuilder = new LoadingDailog.Builder(context)
                .setMessage(text)
                .setCancelable(false)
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
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onDestroy() {
        // The loading dialog's window goes with the fragment.
        hide();
        super.onDestroy();
    }

    /**
     * 加载布局id
     *
     * @return 返回0 时返回空布局
     */
    protected int getLayoutID() {
        return 0;
    }

}
