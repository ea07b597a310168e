/*
 * Shows a pick list of countries and their dialing codes, grouped under letter headers with an
 * index bar for jumping between groups, and hands the chosen code back to the caller. onCreate
 * binds an adapter to the shared datas list and starts loadDatas. loadDatas posts the request,
 * adding stored coordinates when there are any. Its reply goes through handleDatas, which groups
 * and sorts the rows, flags each group's first row and feeds the same keys to the index bar,
 * before datas is refilled. A row click finishes with RESULT_OK and the row's code in the "data"
 * extra.
 */
package net.calneto.wkapp.activity.login

import android.location.Location
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.jcodecraeer.xrecyclerview.XRecyclerView

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.extend.arrayMapValue
import net.calneto.wkapp.extend.booleanValue
import net.calneto.wkapp.extend.intValue
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.http.Http

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.utils.LocationUtil
import top.valravia.library.utils.StringUtil
import top.valravia.library.widget.QuickIndexBar

class ChooseCountryActivity : AppActivity(),
        MultiItemTypeAdapter.OnItemClickListener,
        QuickIndexBar.OnLetterChangeListener {

    /**
     * Backing list of the adapter; it is cleared and refilled in place, so the adapter keeps the
     * same list.
     */
    private var datas = ArrayList<Map<String, Any>>()
    private var adapter: CommonAdapter<Map<String, Any>>? = null

    fun onReset() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_choose_country)

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<XRecyclerView>(R.id.xRecyclerView).layoutManager = layoutManager

        findViewById<ImageView>(R.id.ibBack).setOnClickListener {
            finish()
        }
        // A null row binds empty texts and a hidden header. The header shows only on rows whose
        // "show" flag handleDatas set, and the code is shown with a "+" in front.
        adapter = object : CommonAdapter<Map<String, Any>>(this, R.layout.item_choose_country, datas) {
            override fun convert(holder: ViewHolder?, t: Map<String, Any>?, position: Int) {
                var header = ""
                if (t != null) {
                    header = t.stringValue("firstLetter")
                }
                holder?.setText(R.id.header, header)
                var country = ""
                if (t != null) {
                    country = t.stringValue("zhName")
                }
                holder?.setText(R.id.mCountry, country)
                var code = ""
                if (t != null) {
                    code = t.stringValue("code")
                }
                holder?.setText(R.id.mCode, "+$code")
                var show = false
                if (t != null) {
                    show = t.booleanValue("show")
                }
                holder?.setVisible(R.id.header, show)
            }
        }
        findViewById<XRecyclerView>(R.id.xRecyclerView).setPullRefreshEnabled(false)
        findViewById<XRecyclerView>(R.id.xRecyclerView).setLoadingMoreEnabled(false)
        findViewById<XRecyclerView>(R.id.xRecyclerView).adapter = adapter

        adapter?.setOnItemClickListener(this)
        val quickIndexBar = findViewById<QuickIndexBar>(R.id.quickindexbar)
        quickIndexBar.setOnLetterChangeListener(this)
        loadDatas()
    }

    /**
     * Counter of load requests. Each call takes the next number, and a reply is used only if its
     * number is still the latest. Example: a call without coordinates takes 1, then the location
     * callback's call takes 2; if reply 1 arrives afterwards, 1 != 2 and it is dropped.
     */
    private var loads = 0

    private fun loadDatas() {
        val load = ++loads
        val params = hashMapOf<String, Any>()
        if (StringUtil.isNotEmpty(USER.lat) && StringUtil.isNotEmpty(USER.log)) {
            params["latCode"] = USER.lat
            params["logCode"] = USER.log
        } else {
            // No stored position yet: locate first, then load again
            val locationUtil = LocationUtil.getInstance()
            locationUtil.setLocationListener(object : LocationUtil.LocationListener {
                override fun onLocationChage(location: Location) {
                    USER.lat = "" + location.latitude
                    USER.log = "" + location.longitude
                    USER.save()
                    loadDatas()
                }
            })
            locationUtil.startLocation(this)
        }
        // This request also runs while a location fix is pending, with empty params. The location
        // callback then calls loadDatas again with coordinates, and only the latest load's
        // response fills the list.
        Http.post<List<Map<String, Any>>>("v2/userLogin/getMobilePrefixs", true, params) {
            if (load != loads) return@post
            val list = handleDatas(it.data as List<Map<String, Any>>)
            datas.clear()
            datas.addAll(list)
            adapter?.notifyDataSetChanged()
        }
    }

    fun handleDatas(data: List<Map<String, Any>>): List<Map<String, Any>> {
        // Maps each group key to its rows; each add copies the group's list, appends the row and
        // stores the list back.
        val map = hashMapOf<String, List<Map<String, Any>>>()
        // Prioritized countries are grouped under "#", the rest by first letter
        for (country in data) {
            val priority = country.intValue("priority")
            if (priority > 0) {
                val list = map.arrayMapValue("#").toMutableList()
                list.add(country)
                map["#"] = list
            } else {
                val key = country.stringValue("firstLetter")
                val list = map.arrayMapValue(key).toMutableList()
                list.add(country)
                map[key] = list
            }
        }
        val result = ArrayList<Map<String, Any>>()
        val set = map.keys.toHashSet()
        val letters = set.toMutableList()
        // Natural string order puts "#" (a lower character code) before the letters, so {"B", "#",
        // "A"} becomes ["#", "A", "B"] and the prioritized group comes first.
        letters.sort()
        for (letter in letters) {
            val list = map.arrayMapValue(letter).toMutableList()
            if (list.isNotEmpty()) {
                // The first entry of each group shows the group header
                val firstRow = list.first().toMutableMap()
                firstRow["show"] = true
                firstRow["firstLetter"] = letter
                list[0] = firstRow
            }
            result.addAll(list)
        }
        val quickIndexBar = findViewById<QuickIndexBar>(R.id.quickindexbar)
        // The index bar gets the same sorted keys that order the list, so every letter on it has a
        // group.
        quickIndexBar.setList(letters)
        return result
    }

    override fun onLetterChange(letter: String) {
        for ((index, data) in datas.withIndex()) {
            // Only the row flagged "show" (the first of its group) is a scroll target. Its
            // position counts the refresh header; an offset of 0 puts it at the top.
            if (letter == data.stringValue("firstLetter") && data.booleanValue("show")) {
                val xRecyclerView = findViewById<XRecyclerView>(R.id.xRecyclerView)
                val llm = xRecyclerView.layoutManager as LinearLayoutManager
                llm.scrollToPositionWithOffset(index + 1, 0)
            }
        }
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // XRecyclerView counts its refresh header as position 0, so the first country arrives as
        // position 1 and maps to datas[0].
        val map = datas[position - 1]
        val code = map.stringValue("code")
        // The result goes back on the intent that started this screen; LoginActivity reads the
        // "data" extra under request code 16.
        intent.putExtra("data", code)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Long clicks are reported as handled and do nothing else.
     */
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true
    }
}
