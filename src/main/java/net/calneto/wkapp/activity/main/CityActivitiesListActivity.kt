/*
 * Shows a vertical XRecyclerView whose rows are loaded by a CLScoller bound to the
 * v2/companyRecruitment/pageQueryList endpoint and to the same datas list the adapter shows, with
 * the user's cityName as the request parameter. Pull-to-refresh and load-more are turned off, so
 * data changes only through reloadDatas, first called at the end of onCreate. Tapping a row sends
 * users who are not logged in to LoginActivity.
 */
package net.calneto.wkapp.activity.main

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.jcodecraeer.xrecyclerview.XRecyclerView
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.activity.login.LoginActivity
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.isLogin
import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder

class CityActivitiesListActivity : AppActivity(), CLScoller.CLScollerDelegate, MultiItemTypeAdapter.OnItemClickListener {

    private var datas: ArrayList<Map<String, Any>> = ArrayList()
    private var adapter: CommonAdapter<Map<String, Any>>? = null
    private var clScoller: CLScoller? = null

    /**
     * Builds a new map holding USER.cityName on every call, so each call uses the city current at
     * that time.
     */
    override fun generateParameter(): HashMap<String, Any> {
        return hashMapOf("cityName" to USER.cityName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_city_activities_list)
        findViewById<LinearLayout>(R.id.ibBack).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.mSearchRight).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.mRight).setOnClickListener {

        }

        val context = this
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        findViewById<XRecyclerView>(R.id.xRecyclerView).layoutManager = manager
        // With both gestures disabled, the list only changes when reloadDatas runs.
        findViewById<XRecyclerView>(R.id.xRecyclerView).setPullRefreshEnabled(false)
        findViewById<XRecyclerView>(R.id.xRecyclerView).setLoadingMoreEnabled(false)
        adapter = object : CommonAdapter<Map<String, Any>>(context, R.layout.item_job_hunting_list, datas) {
            override fun convert(holder: ViewHolder, t: Map<String, Any>, position: Int) {

            }

        }
        findViewById<XRecyclerView>(R.id.xRecyclerView).adapter = adapter
        adapter?.setOnItemClickListener(this)
        // The CLScoller fills the same datas the adapter shows; the delegate is set before the
        // first reloadDatas.
        clScoller = CLScoller(findViewById(R.id.xRecyclerView), "v2/companyRecruitment/pageQueryList", datas)
        clScoller?.delegate = this
        clScoller?.reloadDatas()
    }

    private fun search() {
        clScoller?.reloadDatas()
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // A logged-out user gets a prompt and is sent to LoginActivity, and the tap is not handled
        // further.
        if (!isLogin()) {
            info("请登录")
            jump(LoginActivity::class.java)
            return
        }
    }

    /**
     * Returning true consumes long presses without any action.
     */
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true
    }

}
