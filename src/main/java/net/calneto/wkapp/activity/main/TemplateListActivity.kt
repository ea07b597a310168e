/*
 * One screen class serves both the merchant list and its search, and the statics set before launch
 * choose the endpoint, the title and the mode. CLScoller pages urlString into datas, and each
 * request's parameters come from generateParameter, so the user's city and the search box's
 * current text go with every page. In list mode the right button opens this same class in search
 * mode, with the same urlString and titleString. A tap requires a signed-in user and opens the
 * merchant detail page for that row's merchantNo.
 */
package net.calneto.wkapp.activity.main

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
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
import net.calneto.wkapp.webview.NoBarWebActivity

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.utils.StringUtil

/**
 * A paged list of merchants (merchantLogo, merchantName, merchantIntroduce, merchantNo) from
 * urlString, titled titleString, for the city; with search set it searches them by keyWord. Set
 * the three statics before the jump. A tap opens the merchant's page.
 */
class TemplateListActivity : AppActivity(), CLScoller.CLScollerDelegate,
    MultiItemTypeAdapter.OnItemClickListener {

    /**
     * These are read only in onCreate, so changing them after launch affects only screens opened
     * later.
     */
    companion object {
        var urlString = ""
        var search = false
        var titleString = ""
    }

    private val datas: ArrayList<Map<String, Any>> = arrayListOf()
    private var clScoller: CLScoller? = null
    /**
     * Assigned early in onCreate because generateParameter reads its query, even in list mode,
     * where it is hidden and keyWord is sent as "".
     */
    private lateinit var searchView: SearchView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_template_list)
        findViewById<View>(R.id.ibBack).setOnClickListener { finish() }
        searchView = findViewById(R.id.searchView)
        val titleText = findViewById<TextView>(R.id.titleText)
        if (search) {
            // The search screen's title is the search word followed by titleString.
            titleText.text = "搜索$titleString"
            findViewById<View>(R.id.mRight).visibility = View.GONE
            searchView.visibility = View.VISIBLE
            // Submitting reloads from the first page with the query. Clearing the box reloads the
            // unfiltered list, and other edits wait for a submit.
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    clScoller?.reloadDatas()
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    if (StringUtil.isEmpty(newText)) {
                        clScoller?.reloadDatas()
                    }
                    return true
                }
            })
        } else {
            titleText.text = titleString
            searchView.visibility = View.GONE
            findViewById<View>(R.id.mRight).setOnClickListener {
                // read by the new screen's onCreate
                search = true
                jumpActivity(TemplateListActivity::class.java)
            }
        }
        val xRecyclerView = findViewById<XRecyclerView>(R.id.xRecyclerView)
        xRecyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = object : CommonAdapter<Map<String, Any>>(this, R.layout.item_template_list, datas) {
            override fun convert(holder: ViewHolder, t: Map<String, Any>, position: Int) {
                holder.setImageUrl(R.id.merchantLogo, t.stringValue("merchantLogo"))
                holder.setText(R.id.merchantName, t.stringValue("merchantName"))
                holder.setText(R.id.merchantIntroduce, t.stringValue("merchantIntroduce"))
            }
        }
        xRecyclerView.adapter = adapter
        adapter.setOnItemClickListener(this)
        // CLScoller gets datas itself, so the scroller and the adapter share one list.
        clScoller = CLScoller(xRecyclerView, urlString, datas)
        clScoller?.delegate = this
        clScoller?.reloadDatas()
    }

    override fun generateParameter(): HashMap<String, Any> {
        // For a typed "coffee" this gives {cityName=USER.cityName, keyWord=coffee}.
        return hashMapOf("cityName" to USER.cityName, "keyWord" to searchView.query.toString())
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // A user who is not signed in gets a prompt and the login screen instead of the page.
        if (!isLogin()) {
            info("请登录")
            jump(LoginActivity::class.java)
            return
        }
        // position counts the XRecyclerView header
        NoBarWebActivity.url = Config.H5_BASE + "v2/components/merchantDetail.html"
        // NoBarWebActivity reads these statics when it opens, so both are set before the jump.
        NoBarWebActivity.parameter = hashMapOf("merchantNo" to datas[position - 1].stringValue("merchantNo"))
        jump(NoBarWebActivity::class.java)
    }

    /**
     * Returning true consumes long presses so they do nothing.
     */
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true
    }
}
