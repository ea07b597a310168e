/*
 * The refresh header and the footer here are plain text views. The library draws an arrow and
 * progress animations for them, and has setters for their progress style that this stub lacks.
 */
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.jcodecraeer.xrecyclerview.XRecyclerView (the library is not served).
 * <p>
 * A RecyclerView whose adapter is wrapped: position 0 is the refresh header, then the views given
 * to addHeaderView, then the rows of the given adapter, then (with loading more on) a footer. So
 * getAdapterPosition of a row counts the refresh header and the header views. Pulling down at the
 * top refreshes; showing the last row loads more.
 */
public class XRecyclerView extends RecyclerView {

    private static final int TYPE_REFRESH_HEADER = 10000;
    private static final int TYPE_FOOTER = 10001;
    private static final int TYPE_HEADER = 10002;

    private final List<View> headerViews = new ArrayList<>();
    private final TextView refreshHeader;
    private final TextView footView;
    private WrapAdapter wrapAdapter;
    private LoadingListener loadingListener;
    private boolean pullRefreshEnabled = true;
    private boolean loadingMoreEnabled = true;
    private boolean isRefreshing;
    private boolean isLoadingData;
    private boolean isNoMore;
    private float lastY = -1;
    private float pulled;
    private final Runnable loadMoreCheck = this::checkLoadMore;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshHeader = makeTextView("下拉刷新");
        footView = makeTextView("正在加载...");
    }

    private TextView makeTextView(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        return view;
    }

    public void addHeaderView(View view) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
        headerViews.add(view);
        if (wrapAdapter != null) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        if (loadingMoreEnabled != enabled) {
            loadingMoreEnabled = enabled;
            if (wrapAdapter != null) {
                wrapAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    /**
     * Shows the refresh header and calls onRefresh, as a pull past the header does.
     */
    public void refresh() {
        if (pullRefreshEnabled && loadingListener != null && !isRefreshing) {
            isRefreshing = true;
            refreshHeader.setText("正在刷新...");
            setHeight(refreshHeader, dp(50));
            loadingListener.onRefresh();
        }
    }

    public void refreshComplete() {
        isRefreshing = false;
        refreshHeader.setText("下拉刷新");
        setHeight(refreshHeader, 0);
    }

    public void loadMoreComplete() {
        isLoadingData = false;
        showFooter();
    }

    public void setNoMore(boolean noMore) {
        isLoadingData = false;
        isNoMore = noMore;
        showFooter();
    }

    private void showFooter() {
        footView.setText(isNoMore ? "没有更多了" : "正在加载...");
        setHeight(footView, isLoadingData || isNoMore ? dp(40) : 0);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (wrapAdapter != null) {
            wrapAdapter.inner.unregisterAdapterDataObserver(wrapAdapter.observer);
        }
        wrapAdapter = new WrapAdapter(adapter);
        adapter.registerAdapterDataObserver(wrapAdapter.observer);
        super.setAdapter(wrapAdapter);
        fitSpans();
    }

    /**
     * The wrapping adapter, so notifyDataSetChanged on it refreshes every row. Declared without
     * @Nullable: callers use it as set.
     */
    @Override
    public Adapter getAdapter() {
        return super.getAdapter();
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        fitSpans();
    }

    /**
     * In a grid the header and footer rows take the whole width.
     */
    private void fitSpans() {
        if (getLayoutManager() instanceof GridLayoutManager && wrapAdapter != null) {
            final GridLayoutManager grid = (GridLayoutManager) getLayoutManager();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return wrapAdapter.isInner(position) ? 1 : grid.getSpanCount();
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // This check is also posted after every layout. The library checks only when scrolling
        // stops. So here a list that shows its last row without any scrolling calls onLoadMore
        // straight away.
        removeCallbacks(loadMoreCheck);
        post(loadMoreCheck);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            checkLoadMore();
        }
    }

    /**
     * Calls onLoadMore once the last row of the inner adapter shows.
     */
    private void checkLoadMore() {
        if (loadingListener == null || !loadingMoreEnabled || isLoadingData || isNoMore
                || isRefreshing || wrapAdapter == null || wrapAdapter.inner.getItemCount() == 0) {
            return;
        }
        int last = -1;
        for (int i = 0; i < getChildCount(); i++) {
            last = Math.max(last, getChildLayoutPosition(getChildAt(i)));
        }
        if (last >= wrapAdapter.getItemCount() - 2) {
            isLoadingData = true;
            showFooter();
            loadingListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (lastY == -1) {
            lastY = e.getRawY();
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getRawY() - lastY;
                lastY = e.getRawY();
                // The refresh header is attached only while the list is at its top.
                if (pullRefreshEnabled && loadingListener != null && !isRefreshing
                        && refreshHeader.getParent() != null && (dy > 0 || pulled > 0)) {
                    pulled = Math.max(0, pulled + dy / 2);
                    setHeight(refreshHeader, (int) pulled);
                    refreshHeader.setText(pulled > dp(60) ? "释放立即刷新" : "下拉刷新");
                    if (pulled > 0) {
                        return false;
                    }
                }
                break;
            default:
                lastY = -1;
                if (pulled > dp(60)) {
                    refresh();
                } else if (pulled > 0) {
                    setHeight(refreshHeader, 0);
                }
                pulled = 0;
        }
        return super.onTouchEvent(e);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private static void setHeight(View view, int height) {
        view.getLayoutParams().height = height;
        view.requestLayout();
    }

    public interface LoadingListener {

        void onRefresh();

        void onLoadMore();
    }

    private static class SimpleViewHolder extends ViewHolder {

        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Puts the refresh header, the header views and the footer around the inner adapter's rows,
     * and forwards the inner adapter's notifications with their positions as given, not shifted by
     * the rows in front of them, as the library does: callers pass the wrapped position.
     */
    private class WrapAdapter extends Adapter<ViewHolder> {

        /**
         * Unlike the library's wrapper, this one does not override getItemId, so every row gets
         * RecyclerView's default id rather than the inner adapter's. It also does not pass
         * recycling or attach callbacks on to the inner adapter.
         */
        final Adapter inner;
        final AdapterDataObserver observer = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyItemMoved(fromPosition, toPosition);
            }
        };

        WrapAdapter(Adapter inner) {
            this.inner = inner;
        }

        int offset() {
            return 1 + headerViews.size();
        }

        boolean isInner(int position) {
            return position >= offset() && position < offset() + inner.getItemCount();
        }

        @Override
        public int getItemCount() {
            return offset() + inner.getItemCount() + (loadingMoreEnabled ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_REFRESH_HEADER;
            } else if (position < offset()) {
                return TYPE_HEADER + position - 1;
            } else if (isInner(position)) {
                // The inner type is returned unchecked. The library throws an
                // IllegalStateException when the inner adapter uses one of its reserved types: the
                // refresh header, the footer or a header type. Here such a type reaches
                // onCreateViewHolder, which would build a header or footer for that row.
                return inner.getItemViewType(position - offset());
            }
            return TYPE_FOOTER;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_REFRESH_HEADER) {
                return new SimpleViewHolder(fullSpan(refreshHeader));
            } else if (viewType == TYPE_FOOTER) {
                return new SimpleViewHolder(fullSpan(footView));
            } else if (viewType >= TYPE_HEADER && viewType < TYPE_HEADER + headerViews.size()) {
                return new SimpleViewHolder(fullSpan(headerViews.get(viewType - TYPE_HEADER)));
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position,
                                     @NonNull List<Object> payloads) {
            if (isInner(position)) {
                inner.onBindViewHolder(holder, position - offset(), payloads);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            onBindViewHolder(holder, position, new ArrayList<>());
        }

        /**
         * In a staggered grid the view gets layout params spanning every column.
         */
        private View fullSpan(View view) {
            if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager.LayoutParams params =
                        new StaggeredGridLayoutManager.LayoutParams(view.getLayoutParams());
                params.setFullSpan(true);
                view.setLayoutParams(params);
            }
            return view;
        }
    }
}
