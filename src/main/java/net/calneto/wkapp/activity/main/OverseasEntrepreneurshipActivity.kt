/*
 * Shows a vertical list of overseas entrepreneurship entries, each with an image, a title, a
 * progress bar and a completion percentage. The companion flag isSearch chooses between browse
 * mode and search mode. In browse mode, tapping the right button opens a second copy of this
 * activity in search mode. A CLScoller is built over the recycler view, an endpoint path and the
 * datas list. As its delegate, this activity supplies the city and query text through
 * generateParameter. Tapping a row opens a web detail page, but only for a logged-in user.
 */
package net.calneto.wkapp.activity.main

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View

import kotlinx.android.synthetic.main.a_overseas_entrepreneurship.*

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.activity.login.LoginActivity
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.isLogin
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.extend.jumpActivity
import net.calneto.wkapp.extend.floatValue
import net.calneto.wkapp.extend.getParentView
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.webview.NoBarWebActivity

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.utils.StringUtil

// 海外创业
class OverseasEntrepreneurshipActivity : AppActivity(), CLScoller.CLScollerDelegate,
    MultiItemTypeAdapter.OnItemClickListener{

    private var adapter : CommonAdapter<Map<String, Any>>? = null
    /**
     * The same list instance is passed to both the adapter and CLScoller, so the rows shown follow
     * whatever that list holds.
     */
    private var datas : ArrayList<Map<String, Any>> = arrayListOf()
    private var clScoller: CLScoller? = null

    companion object {
        /**
         * Held in the companion, so it is shared by every instance and keeps its value after the
         * activity that set it finishes.
         */
        var isSearch = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_overseas_entrepreneurship)
        // 导航条
        ibBack.setOnClickListener {
            finish()
        }
        if (isSearch) {
            titleText.text = "搜索"
            mSearchRight.visibility = View.GONE
            searchView.getParentView().visibility = View.VISIBLE
            searchView.setOnClickListener {
                // onSearchClicked is not public on SearchView, so reflection is used to make a tap
                // on the whole view act like tapping the search icon.
                val method = searchView.javaClass.getDeclaredMethod("onSearchClicked")
                method.isAccessible = true
                method.invoke(searchView)
            }
            // 点击搜索
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
                override fun onQueryTextSubmit(query: String?): Boolean {
                    search()
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Reloads only when the query is cleared, so the full list returns without a
                    // submit. Other edits wait for onQueryTextSubmit.
                    if (StringUtil.isEmpty(newText)) {
                        search()
                    }
                    return true
                }
            })
        } else {
            titleText.text = "海外创业"
            mSearchRight.visibility = View.VISIBLE
            searchView.getParentView().visibility = View.GONE
            mRight.setOnClickListener {
                // Must be set before the jump, because the new instance reads it in onCreate to
                // enter search mode.
                isSearch = true
                jumpActivity(OverseasEntrepreneurshipActivity::class.java)
            }
        }
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false)
        xRecyclerView.layoutManager = layoutManager
        // 关闭下拉刷新和加载更多
        xRecyclerView.setPullRefreshEnabled(false)
        xRecyclerView.setLoadingMoreEnabled(false)
        // 设置适配器
        adapter = object : CommonAdapter<Map<String, Any>>(this, R.layout.item_overseas_entrepreneurship, datas) {
            override fun convert(holder: ViewHolder, t: Map<String, Any>, position: Int) {
                holder.setImageUrl(R.id.titleImg, t.stringValue(key = "titleImg"))
                holder.setText(R.id.businessTitle, t.stringValue(key = "businessTitle"))
                // Turns a fraction into a truncated percent. For example, 0.456 becomes 45.6f,
                // toInt gives 45, and the row shows "已完成 45%".
                val completeTarget = (t.floatValue(key = "completeTarget") * 100f).toInt()
                holder.setProgress(R.id.completeTargetProgress, completeTarget)
                holder.setText(R.id.targetContent, t.stringValue(key = "targetContent"))
                holder.setText(R.id.completeTargetValue, "已完成 ${completeTarget}%")
            }
        }
        xRecyclerView.adapter = adapter
        adapter?.setOnItemClickListener(this)
        clScoller = CLScoller(xRecyclerView, "v2/overseasBusiness/pageQueryList", datas)
        clScoller?.delegate = this
        // Runs the first load as soon as the list and delegate are in place.
        clScoller?.reloadDatas()
    }

    private fun search() {
        clScoller?.reloadDatas()
    }
    // 列表参数
    override fun generateParameter(): HashMap<String, Any> {
        // keyWord takes the search view's current text, so each reload filters by whatever is
        // typed at that moment.
        return hashMapOf("cityName" to USER.cityName, "keyWord" to  searchView.query.toString())
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        if (!isLogin()) {
            info("请登录")
            jump(LoginActivity::class.java)
            return
        }
        // Click positions run one ahead of datas indices, so position 1 maps to datas[0].
        val map = datas[position - 1]
        val businessNo = map.stringValue(key = "businessNo")
        // The detail URL and businessNo go to NoBarWebActivity through its static fields, so both
        // are assigned before jump.
        NoBarWebActivity.url = Config.H5_BASE + "v2/components/entrepreneurshipDetial.html"
        NoBarWebActivity.parameter = hashMapOf("businessNo" to businessNo)
        jump(NoBarWebActivity::class.java)
    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        // Returning true consumes the long press without doing anything.
        return true
    }

}
