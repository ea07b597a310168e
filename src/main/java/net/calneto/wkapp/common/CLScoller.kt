/*
 * Drives a paged XRecyclerView list against one server URL. The BaseScroller parent calls
 * generateParameter before each request and processingResults or processingException afterwards.
 * CLScoller adds the paging fields, parses the reply into a ResultBean and merges its data into
 * the shared datas list. It also ends the refresh and load-more animations in every case. An
 * optional delegate can add request parameters, see each parsed reply, rewrite the rows before
 * they are shown and react to pull-to-refresh and load-more.
 */
package net.calneto.wkapp.common

import com.alibaba.fastjson.TypeReference
import com.google.gson.Gson
import com.jcodecraeer.xrecyclerview.XRecyclerView

import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.config.Config

import top.valravia.library.AppManager
import top.valravia.library.base.BaseScroller
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.StringUtil
import top.valravia.library.utils.TUtil

class CLScoller(mRecyclerView: XRecyclerView, url: String, datas: List<Map<String, Any?>>) :
        BaseScroller(mRecyclerView, Config.getURL(url), datas) {

    /**
     * Optional; when null, requests carry only the paging fields and rows are added as received.
     */
    var delegate: CLScollerDelegate? = null

    override fun onLoadMore() {
        super.onLoadMore()
        if (delegate != null) delegate?.loadMore()
    }

    override fun onRefresh() {
        super.onRefresh()
        if (delegate != null) delegate?.refresh()
    }

    override fun generateParameter(): MutableMap<String, Any> {
        // Delegate keys go in first, so pageNo and pageSize always override delegate keys with the
        // same name; for example, on page 2 with size 10 the map gets "2" and "10".
        val m = delegate?.generateParameter() ?: HashMap()
        m["pageNo"] = currentPage.toString()
        m["pageSize"] = pageSize.toString()
        return m
    }

    override fun processingException(e: Throwable?) {
        super.processingException(e)
        mRecyclerView.refreshComplete()
        mRecyclerView.loadMoreComplete()
    }

    override fun processingResults(json: String) {
        // Gson decodes the data field as a list of generic maps through the TypeReference's type.
        val bean: ResultBean<MutableList<Map<String, Any>>>? = Gson().fromJson(
                json, object : TypeReference<ResultBean<MutableList<Map<String, Any>>>>() {}.type)
        // The delegate sees every parsed reply, including failed codes, before any list change.
        if (delegate != null && bean != null) delegate?.loadFnishParameter(bean)
        if (bean != null && bean.code== "200") {
            if (!StringUtil.isEmpty(bean.message)) {
                TUtil.success(AppManager.getInstance().topActivity, bean.message!!, 2)
            }
            // totalPage must hold an integer string, or toInt() throws here.
            this.totalPage = bean.totalPage.toInt()
            if (bean.data != null) {
                if (delegate != null) delegate?.loadFnish(bean.data!!)
                // handleDatas may replace or filter the rows; if there is no delegate, or it
                // returns null, the raw data is used.
                var d = if (delegate != null) delegate?.handleDatas(bean.data!!) else null
                if (d == null) d = bean.data!!
                // On the first page the list is replaced rather than appended, so a refresh drops
                // old rows.
                if (this.currentPage == this.startPage) {
                    this.datas.clear()
                }
                d.forEach{
                    datas.add(it)
                }
                // For example, with currentPage 3 and totalPage 3, load-more is turned off; at
                // page 2 of 3 it stays on.
                if (this.currentPage >= this.totalPage) {
                    mRecyclerView.setNoMore(true)
                } else {
                    mRecyclerView.setNoMore(false)
                }
                this.mRecyclerView.adapter?.notifyDataSetChanged()
            }
            mRecyclerView.refreshComplete()
            mRecyclerView.loadMoreComplete()
        } else {
            LUtil.e(bean.toString())
            TUtil.error(AppManager.getInstance().topActivity, bean.toString(), 2)
            mRecyclerView.refreshComplete()
            mRecyclerView.loadMoreComplete()
        }
    }

    /**
     * Every method has a default, so an implementer overrides only the steps it needs.
     */
    interface CLScollerDelegate {

        /// 请求之前的处理，返回自己处理的对象
        fun generateParameter(): HashMap<String,Any> {
            return hashMapOf()
        }

        /// 请求完成
        fun loadFnish(its: List<Map<String, Any>>) {}

        fun loadFnishParameter(json: ResultBean<MutableList<Map<String, Any>>>) {}

        /// 下拉刷新
        fun refresh() {}

        /// 上拉加载
        fun loadMore() {}

        /// 处理数据，如果需要处理
        fun handleDatas(data: List<Map<String, Any>>): List<Map<String, Any>> { return data }

    }
}
