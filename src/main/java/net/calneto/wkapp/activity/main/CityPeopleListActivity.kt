/*
 * Shows a vertical list of people for the user's city, fetched from the v2/uiControl/cattlepeople
 * endpoint, in one of two modes chosen by the static isSearch flag. In browse mode a right-hand
 * button sets isSearch and opens another instance of this activity, which comes up in search mode
 * with a visible SearchView. onCreate builds the adapter over the datas list and hands that same
 * list, the XRecyclerView and the endpoint path to a CLScoller whose delegate is this activity.
 * generateParameter supplies the city name and current search text for each reload. Tapping a row
 * stores its user_no in CityPeopleDetailsActivity.id and opens that screen.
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

import com.jcodecraeer.xrecyclerview.XRecyclerView

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.extend.jumpActivity
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.extend.getParentView

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.utils.StringUtil

class CityPeopleListActivity : AppActivity(), CLScoller.CLScollerDelegate, MultiItemTypeAdapter.OnItemClickListener {
    companion object {
        /**
         * Read once in onCreate to pick the browse or search layout; being a companion field, its
         * value is shared by every instance and must be set before the new activity is created.
         */
        var isSearch: Boolean = false
    }

    private var clScoller: CLScoller? = null
    private var adapter: CommonAdapter<Map<String,Any>>? = null
    /**
     * The same list object is given to the adapter and to CLScoller, so rows placed in it are the
     * ones convert binds and onItemClick indexes.
     */
    private val datas: ArrayList<Map<String,Any>> = ArrayList()

    override fun loadFnish(its: List<Map<String, Any>>) {
        super.loadFnish(its)
        // An empty result shows a short notice meaning no related data; super.loadFnish runs first
        // in every case.
        if (its.isEmpty()) {
            info("没有相关数据")
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_city_people_list)

        findViewById<LinearLayout>(R.id.ibBack).setOnClickListener {
            finish()
        }
        if (isSearch) {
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

                // Only an emptied query triggers a reload, so clearing the box refreshes the list
                // with a blank userName, while typing alone sends nothing until submit.
                override fun onQueryTextChange(newText: String?): Boolean {
                    if (StringUtil.isEmpty(newText)){
                        search()
                    }
                    return true
                }
            })
        } else {
            findViewById<ImageView>(R.id.mSearchRight).visibility = View.VISIBLE
            findViewById<SearchView>(R.id.searchView).getParentView().visibility = View.GONE
            findViewById<RelativeLayout>(R.id.mRight).setOnClickListener {
                isSearch = true
                jumpActivity(CityPeopleListActivity::class.java)
            }
        }

        //内容
        var manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        findViewById<XRecyclerView>(R.id.xRecyclerView).layoutManager = manager;

        // Both gestures are turned off here, so loading in this activity is started by the
        // reloadDatas calls in onCreate and search.
        findViewById<XRecyclerView>(R.id.xRecyclerView).setPullRefreshEnabled(false)
        findViewById<XRecyclerView>(R.id.xRecyclerView).setLoadingMoreEnabled(false)

        adapter = object : CommonAdapter<Map<String,Any>>(this, R.layout.item_city_people_list, datas) {
            override fun convert(holder: ViewHolder, t: Map<String,Any>, position: Int) {
                // Each row reads three keys from the item map via stringValue; they must match the
                // field names the endpoint returns.
                holder.setImageUrl(R.id.userImg, t.stringValue("cattle_people_photo"))
                holder.setText(R.id.userName, t.stringValue("cattle_people_name"))
                holder.setText(R.id.userExper, t.stringValue("cattle_people_work"))
            }
        }
        findViewById<XRecyclerView>(R.id.xRecyclerView).adapter = adapter
        adapter?.setOnItemClickListener(this@CityPeopleListActivity)

        clScoller = CLScoller(findViewById<XRecyclerView>(R.id.xRecyclerView), "v2/uiControl/cattlepeople", datas)
        // The delegate is assigned before the first reloadDatas, so any callback made during that
        // load finds this activity.
        clScoller?.delegate = this@CityPeopleListActivity
        clScoller?.reloadDatas()
    }

    private fun search() {
        clScoller?.reloadDatas()
    }

    /**
     * Built fresh on each call from the SearchView text; in browse mode its container is hidden
     * and nothing is typed, so userName is normally an empty string.
     */
    override fun generateParameter(): HashMap<String, Any> {
        return hashMapOf(
            Pair("cityName", USER.cityName),
            Pair("userName", findViewById<SearchView>(R.id.searchView).query.toString()))
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // position counts the XRecyclerView header
        var item = datas[position - 1]
        var userId = item.stringValue("user_no")
        // The id is passed through a static field on the target activity, so it is assigned before
        // jumpActivity.
        CityPeopleDetailsActivity.id = userId
        jumpActivity(CityPeopleDetailsActivity::class.java)
    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true
    }

}
