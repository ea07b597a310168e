/*
 * Loads the inland and foreign city lists once from the server, then narrows them on every edit of
 * the search box. cities holds the full set and datas the visible subset, and search() rebuilds
 * datas from cities each time. search() also runs when the load returns, so text typed before the
 * reply arrives still gets results. A tap hands the chosen row to SelectCityIn.pick, aimed at an
 * open city-selection screen when one exists.
 */
package net.calneto.wkapp.activity.main

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.view.View
import android.widget.EditText

import com.alibaba.fastjson.JSONObject

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.common.AppList
import net.calneto.wkapp.extend.arrayMapValue
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.fragment.main.SelectCityIn
import net.calneto.wkapp.http.Http

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.other.SimpleTextWatcher

/**
 * Finds a city of SelectCityActivity's lists by name. Picking one picks it on the
 * SelectCityActivity that opened this screen (AppList.SelectCityList), as its lists do.
 */
class SelectCitySearchActivity : AppActivity(), MultiItemTypeAdapter.OnItemClickListener {

    /**
     * Every city from the reply, inland before foreign; it is filled only when the request
     * returns.
     */
    private val cities = ArrayList<Map<String, Any>>()
    /**
     * The filtered rows the adapter binds, so the position in onItemClick indexes this list.
     */
    private val datas = ArrayList<Map<String, Any>>()
    private var adapter: CommonAdapter<Map<String, Any>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_select_city_search)
        findViewById<View>(R.id.ibBack).setOnClickListener { finish() }
        val recyclerView = findViewById<RecyclerView>(R.id.mRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter keeps datas itself, so search() changes that list in place and then
        // notifies, rather than replacing it.
        adapter = object : CommonAdapter<Map<String, Any>>(this, R.layout.item_select_city, datas) {
            override fun convert(holder: ViewHolder, t: Map<String, Any>, position: Int) {
                holder.setText(R.id.cityName, t.stringValue("cityName"))
            }
        }
        adapter?.setOnItemClickListener(this)
        recyclerView.adapter = adapter
        findViewById<EditText>(R.id.mSearchText).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                search()
            }
        })
        // The empty map sends no parameters. A reply without data leaves cities empty, so every
        // search then shows nothing.
        Http.post<JSONObject>("v2/onetomorecity/listmorecity", true, HashMap<String, Any>()) {
            cities.clear()
            it.data?.let { data ->
                cities.addAll(data.arrayMapValue("inlandcity"))
                cities.addAll(data.arrayMapValue("foreigncity"))
            }
            search()
        }
    }

    /**
     * Shows the cities whose name contains the typed text; none while it is empty.
     */
    private fun search() {
        val key = findViewById<EditText>(R.id.mSearchText).text.toString().trim()
        datas.clear()
        // A blank or spaces-only key leaves the list empty rather than showing every city.
        // Matching ignores case, so "be" finds "Beijing".
        if (key.isNotEmpty()) {
            datas.addAll(cities.filter { it.stringValue("cityName").contains(key, true) })
        }
        adapter?.notifyDataSetChanged()
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // The newest listed screen that is not finishing gets the result, and this screen closes
        // after it. With none, pick sets the result on this screen and finishes it.
        val target = AppList.SelectCityList.lastOrNull { !it.isFinishing }
        if (target == null) {
            SelectCityIn.pick(this, datas[position])
        } else {
            SelectCityIn.pick(target, datas[position])
            finish()
        }
    }

    /**
     * Returning true consumes long presses so they do nothing.
     */
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true
    }
}
