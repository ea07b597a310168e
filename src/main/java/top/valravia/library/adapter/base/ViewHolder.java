/*
 * Binds one RecyclerView row for the adapter delegates: createViewHolder inflates a layout, and
 * every setter fetches its child through getView and returns this, so calls chain as
 * holder.setText(...).setVisible(...). A child is searched for in itemView only the first time its
 * id is asked for. Image setters hand the loading to ImageManager or Glide.
 */
package top.valravia.library.adapter.base;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

import top.valravia.library.manager.ImageManager;

/**
 * Row holder that caches its views by id; the setters look the view up and change it in place.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * Maps each view id already looked up to its view in itemView.
     */
    private final SparseArray<View> views = new SparseArray<>();

    public ViewHolder(View itemView) {
        super(itemView);
    }

    public static ViewHolder createViewHolder(Context context, ViewGroup parent, int layoutId) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the layout's root gets its layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    /**
     * The cast is unchecked, so a wrong type fails at the caller's assignment: setText on an
     * ImageView's id throws ClassCastException there.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            // The first lookup walks the row's view tree; after it the stored view is reused.
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public ViewHolder setText(int viewId, CharSequence text) {
        TextView tv = getView(viewId);
        tv.setText(text);
        return this;
    }

    public ViewHolder setTextColor(int viewId, int color) {
        TextView tv = getView(viewId);
        tv.setTextColor(color);
        return this;
    }

    public ViewHolder setImageResource(int viewId, int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        return this;
    }

    public ViewHolder setImageUrl(int viewId, String url) {
        ImageView view = getView(viewId);
        ImageManager.getInstance().display(view, url);
        return this;
    }

    /**
     * placeholder shows while the image loads and stays when it cannot be loaded.
     */
    public ViewHolder setImageUrl(int viewId, String url, int placeholder) {
        ImageView view = getView(viewId);
        // Unlike the other setImageUrl overloads, this one loads through Glide directly, so the
        // placeholder can be given.
        Glide.with(view.getContext()).load(url).placeholder(placeholder).error(placeholder).into(view);
        return this;
    }

    public ViewHolder setImageUrl(int viewId, File file) {
        ImageView view = getView(viewId);
        ImageManager.getInstance().display(view, file);
        return this;
    }

    /**
     * Hidden views are GONE, so they take no room.
     */
    public ViewHolder setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public ViewHolder setChecked(int viewId, boolean checked) {
        // The view must implement Checkable, such as a CheckBox or Switch, or the cast fails.
        Checkable view = getView(viewId);
        view.setChecked(checked);
        return this;
    }

    public ViewHolder setProgress(int viewId, int progress) {
        ProgressBar view = getView(viewId);
        // ProgressBar keeps the value within 0 to its max.
        view.setProgress(progress);
        return this;
    }

    public ViewHolder setBackgroundRes(int viewId, int backgroundRes) {
        getView(viewId).setBackgroundResource(backgroundRes);
        return this;
    }

    public ViewHolder setAlpha(int viewId, float value) {
        getView(viewId).setAlpha(value);
        return this;
    }

    public ViewHolder setTypeface(Typeface typeface, int... viewIds) {
        // An empty list of ids changes nothing, and each id must name a TextView.
        for (int viewId : viewIds) {
            TextView view = getView(viewId);
            view.setTypeface(typeface);
        }
        return this;
    }

    /**
     * A null listener removes the one set before.
     */
    public ViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
        return this;
    }
}
