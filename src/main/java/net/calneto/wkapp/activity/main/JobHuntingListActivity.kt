/*
 * Lists company job postings for the user's city from the v2/companyRecruitment/pageQueryList
 * endpoint, using a two-mode layout driven by the static isSearch flag. Browse mode titles the
 * screen as recruitment and job hunting and shows buttons to post a job and to open a search-mode
 * copy of this activity; search mode hides both and shows the SearchView. The adapter and a
 * CLScoller share the datas list, and generateParameter sends the city name plus the typed keyWord
 * on each reload. Tapping a row requires a logged-in user, then opens the recruitment H5 page in
 * NoBarWebActivity for that row's recruitmentNo.
 */
package net.calneto.wkapp.activity.main

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.jcodecraeer.xrecyclerview.XRecyclerView

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.activity.login.LoginActivity
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.isLogin
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.extend.jumpActivity
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.extend.getParentView
import net.calneto.wkapp.webview.NoBarWebActivity

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.utils.StringUtil

class JobHuntingListActivity : AppActivity(), CLScoller.CLScollerDelegate, MultiItemTypeAdapter.OnItemClickListener {
    companion object {
        /**
         * Companion flag read once in onCreate; the search button sets it to true before launching
         * a new instance, so that instance builds the search layout.
         */
        var isSearch: Boolean = false
    }

    private var clScoller: CLScoller? = null
    private var adapter: CommonAdapter<Map<String,Any>>? = null
    /**
     * Shared by reference with both the adapter and CLScoller, so the rows bound on screen and the
     * rows onItemClick indexes are the same entries.
     */
    private val datas: ArrayList<Map<String,Any>> = ArrayList()

    override fun loadFnish(its: List<Map<String, Any>>) {
        // Only forwards to the superclass; unlike the city people list, no notice is shown when
        // the result is empty.
        super.loadFnish(its)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_job_hunting_list)

        findViewById<LinearLayout>(R.id.ibBack).setOnClickListener {
            finish()
        }
        if (isSearch) {
            // Search mode retitles the screen 搜索 (search) and removes the add-job and search
            // buttons so only the query box remains.
            findViewById<TextView>(R.id.titleText).text = "搜索"
            findViewById<RelativeLayout>(R.id.mAddJob).visibility = View.GONE
            findViewById<ImageView>(R.id.mSearchRight).visibility = View.GONE
            findViewById<SearchView>(R.id.searchView).getParentView().visibility = View.VISIBLE
            findViewById<SearchView>(R.id.searchView).setOnClickListener {
                // Expand the search field by calling SearchView's private onSearchClicked
                val method = findViewById<SearchView>(R.id.searchView).javaClass.getDeclaredMethod("onSearchClicked")
                // Needed because onSearchClicked is private; without it invoke throws
                // IllegalAccessException.
                method.isAccessible = true
                method.invoke(findViewById<SearchView>(R.id.searchView))
            };
            findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    search()
                    return true
                }
                // Only an emptied query reloads, so clearing the box refetches with a blank
                // keyWord while typing alone waits for submit.
                override fun onQueryTextChange(newText: String?): Boolean {
                    if (StringUtil.isEmpty(newText)){
                        search()
                    }
                    return true
                }
            })
        } else {
            findViewById<TextView>(R.id.titleText).text = "招聘求职"
            findViewById<RelativeLayout>(R.id.mAddJob).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.mSearchRight).visibility = View.VISIBLE
            findViewById<SearchView>(R.id.searchView).getParentView().visibility = View.GONE
            // Rather than switching this screen in place, the flag is set and a fresh instance is
            // launched, whose onCreate then takes the search branch.
            findViewById<RelativeLayout>(R.id.mRight).setOnClickListener {
                isSearch = true
                jumpActivity(JobHuntingListActivity::class.java)
            }
            findViewById<RelativeLayout>(R.id.mAddJob).setOnClickListener {
                this@JobHuntingListActivity.jump(JobHuntingReleaseActivity::class.java)
            }
        }

        //内容
        var manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<XRecyclerView>(R.id.xRecyclerView).layoutManager = manager

        // Pull-to-refresh and load-more are off here, so fetching is started only by the
        // reloadDatas calls in onCreate and search.
        findViewById<XRecyclerView>(R.id.xRecyclerView).setPullRefreshEnabled(false)
        findViewById<XRecyclerView>(R.id.xRecyclerView).setLoadingMoreEnabled(false)

        adapter = object : CommonAdapter<Map<String,Any>>(this, R.layout.item_job_hunting_list, datas) {
                    override fun convert(holder: ViewHolder, t: Map<String,Any>, position: Int) {
                        holder.setImageUrl(R.id.userImg, t.stringValue("companyLogo"))
                        holder.setText(R.id.userName, t.stringValue("companyName"))
                        holder.setText(R.id.positionType, t.stringValue("positionType"))
                        // staffSize gets the suffix 人 (people), so a value of 50 displays as 50人.
                        holder.setText(R.id.userCont, t.stringValue("staffSize") + "人")
                        holder.setText(R.id.userPrice, t.stringValue("jobSalary"))
                        holder.setText(R.id.userExper, t.stringValue("jobDescription"))
                    }
                }
        findViewById<XRecyclerView>(R.id.xRecyclerView).adapter = adapter
        adapter?.setOnItemClickListener(this@JobHuntingListActivity)

        clScoller = CLScoller(findViewById<XRecyclerView>(R.id.xRecyclerView), "v2/companyRecruitment/pageQueryList", datas)
        // The delegate is set before the first reloadDatas, so any callback during that load
        // reaches this activity.
        clScoller?.delegate = this@JobHuntingListActivity
        clScoller?.reloadDatas()
    }

    private fun search() {
        clScoller?.reloadDatas()
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // A guest is prompted to log in and sent to LoginActivity; nothing is read from datas.
        if (!isLogin()) {
            info("请登录")
            jump(LoginActivity::class.java)
            return
        }
        // position counts the XRecyclerView header
        var item = datas[position - 1]
        var id = item.stringValue("recruitmentNo")
        // The page address is Config.H5_BASE joined with the recruit page path; url and parameter
        // are static fields, so both are set before jump opens the web activity.
        NoBarWebActivity.url = Config.H5_BASE + "v2/components/recruit.html"
        NoBarWebActivity.parameter =
                hashMapOf(Pair("recruitmentNo", id))
        jump(NoBarWebActivity::class.java)
    }

    override fun generateParameter(): HashMap<String, Any> {
        // keyWord comes straight from the SearchView text; outside search mode the box is hidden
        // and normally empty.
        return hashMapOf(
                Pair("cityName", USER.cityName),
                Pair("keyWord", findViewById<SearchView>(R.id.searchView).query.toString()))
    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        // Long presses take no action; true is returned for every position.
        return true
    }
}
