package top.valravia.library.base;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.valravia.library.http.StringCallback;
import top.valravia.library.manager.HttpManager;

/**
 * Pages a list from url into datas as the XRecyclerView's loading listener: a refresh asks for
 * startPage again, a load-more for the page after currentPage. Each page is a POST through
 * HttpManager with generateParameter(); the reply goes to processingResults and a failure to
 * processingException. Filling datas, totalPage and the list's state is the subclass's work.
 */
public abstract class BaseScroller implements XRecyclerView.LoadingListener {

    public XRecyclerView mRecyclerView;
    public String url;
    public List<Map<String, Object>> datas;
    public int startPage = 1;
    public int currentPage = 1;
    public int pageSize = 10;
    public int totalPage = 0;

    public BaseScroller(XRecyclerView mRecyclerView, String url, List<Map<String, Object>> datas) {
        this.mRecyclerView = mRecyclerView;
        this.url = url;
        this.datas = datas;
        mRecyclerView.setLoadingListener(this);
    }

    /**
     * Loads the first page again.
     */
    public void reloadDatas() {
        onRefresh();
    }

    @Override
    public void onRefresh() {
        currentPage = startPage;
        request();
    }

    @Override
    public void onLoadMore() {
        currentPage++;
        request();
    }

    /**
     * The form fields of the next request; currentPage already names the page asked for.
     */
    public Map<String, Object> generateParameter() {
        return new HashMap<>();
    }

    public abstract void processingResults(String json);

    /**
     * A failed load-more steps currentPage back, so the next one asks for the same page again.
     */
    public void processingException(Throwable e) {
        if (currentPage > startPage) {
            currentPage--;
        }
    }

    private void request() {
        HttpManager.getInstance().post(url, generateParameter(), new StringCallback() {
            @Override
            public void onSuccess(String json) {
                processingResults(json);
            }

            @Override
            public void onFail(Throwable e) {
                processingException(e);
            }
        });
    }
}
