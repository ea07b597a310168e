/*
 * Builds a list screen on BaseFragment. It inflates the shared f_list layout, finds its
 * XRecyclerView, and binds a CommonAdapter over the datas list. Subclasses supply the layout
 * manager, item layout, row binding and extra view setup, and onViewCreated calls them in a fixed
 * order, so initViews can rely on the adapter and the list already existing. Changes made to datas
 * are shown by calling reload.
 */
package top.valravia.library.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import top.valravia.library.R;
import top.valravia.library.adapter.CommonAdapter;
import top.valravia.library.adapter.MultiItemTypeAdapter;
import top.valravia.library.adapter.base.ViewHolder;

public abstract class ListFragment extends BaseFragment
        implements MultiItemTypeAdapter.OnItemClickListener {

    public XRecyclerView xRefreshView;
    /**
     * Passed to the adapter in onViewCreated; after changing its contents, call reload to refresh
     * the rows.
     */
    public List<Map<String, Object>> datas = new ArrayList<>();
    public CommonAdapter<Map<String, Object>> adapter = null;

    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
        // Returns true by default; subclasses override it to act on long presses.
        return true;
    }

    public void reload() {
        // Does nothing until onViewCreated has created the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Ignores getLayoutID from BaseFragment, so every list uses this layout, which must
        // contain a view with the id xRefreshView.
        return inflater.inflate(R.layout.f_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        xRefreshView = view.findViewById(R.id.xRefreshView);
        xRefreshView.setLayoutManager(makeLayoutManager());
        // Each row is bound by passing convert on to the subclass's bindingData with that row's
        // map and position.
        adapter = new CommonAdapter<Map<String, Object>>(context, getItemLayoutID(), datas) {
            @Override
            protected void convert(ViewHolder holder, Map<String, Object> item, int position) {
                bindingData(holder, item, position);
            }
        };
        xRefreshView.setAdapter(adapter);
        // Clicks and long clicks on rows reach the two handlers above, which subclasses override.
        adapter.setOnItemClickListener(this);
        initViews(view);
    }

    protected abstract int getItemLayoutID();

    protected abstract void initViews(View view);

    protected abstract void bindingData(ViewHolder holder, Map<String, Object> item, int position);

    protected abstract RecyclerView.LayoutManager makeLayoutManager();

}
