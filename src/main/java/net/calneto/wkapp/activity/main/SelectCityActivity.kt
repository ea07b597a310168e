/*
 * A city picker with two tab pages in a non-swipeable pager: a server call fills both page lists,
 * while a location fix is reverse-geocoded into a current-city row. Tapping that row returns the
 * city name plus the raw latitude and longitude strings as the result, and in switch mode also
 * sends a local city-change broadcast. The fragment list is filled in onCreate before the adapter
 * and loadDatas use it, and loadDatas relies on its order. On destroy, the listener on the shared
 * location helper is cleared.
 */
package net.calneto.wkapp.activity.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.common.AppList
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.config.Constant
import net.calneto.wkapp.extend.arrayMapValue
import net.calneto.wkapp.extend.getParentView
import net.calneto.wkapp.fragment.main.SelectCityIn
import net.calneto.wkapp.fragment.main.SelectCityOut
import net.calneto.wkapp.http.Http
import org.json.JSONObject
import top.valravia.library.adapter.FragmentAdapter
import top.valravia.library.base.ListFragment
import top.valravia.library.http.StringCallback
import top.valravia.library.manager.HttpManager
import top.valravia.library.utils.CommonUtil
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.LocationUtil
import top.valravia.library.utils.PermissionUtil
import top.valravia.library.utils.SettingUtil
import top.valravia.library.utils.StringUtil
import top.valravia.library.widget.NoScrollViewPager

class SelectCityActivity : AppActivity() {
    /**
     * Being static, the flag stays as last set for every later opening of this screen until a
     * caller resets it.
     */
    companion object {
        //是否为切换城市，是则同时发送城市切换广播，否则为选择城市
        var isChangeCity = false
    }

    /**
     * Latest fix as strings; both stay null until the first location callback, so tapping the row
     * earlier returns null extras.
     */
    var lat: String? = null
    var log: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_select_city)
        if (isChangeCity) {
            findViewById<TextView>(R.id.titleText).text = "切换城市"
        } else {
            findViewById<TextView>(R.id.titleText).text = "选择城市"
        }

        // Order matters: loadDatas puts foreigncity into list.first() and inlandcity into
        // list.last().
        list.add(SelectCityOut())
        list.add(SelectCityIn())
        AppList.SelectCityList.add(this)
        findViewById<RelativeLayout>(R.id.mSearch).setOnClickListener { jump(SelectCitySearchActivity::class.java) }
        findViewById<NoScrollViewPager>(R.id.viewPager).adapter = FragmentAdapter(supportFragmentManager, list)
        findViewById<NoScrollViewPager>(R.id.viewPager).currentItem = 0
        // The indicator is half the width left after 60dp of padding. Example: width 1080px at
        // density 3 gives (1080 − 180) / 2 = 450px wide, starting at a 15dp (45px) margin.
        val params = findViewById<View>(R.id.indicator).layoutParams as RelativeLayout.LayoutParams
        params.leftMargin = CommonUtil.dip2px(15f)
        params.width = ((CommonUtil.getWidth(this) - CommonUtil.dip2px(60f)) / 2f).toInt()
        findViewById<View>(R.id.indicator).layoutParams = params

        findViewById<LinearLayout>(R.id.mRight).setOnClickListener {
            finish()
        }


        findViewById<TextView>(R.id.tab1).setOnClickListener {
            findViewById<TextView>(R.id.tab1).setTextColor(resources.getColor(R.color.main))
            findViewById<TextView>(R.id.tab2).setTextColor(resources.getColor(R.color.black))
            val params = findViewById<View>(R.id.indicator).layoutParams as RelativeLayout.LayoutParams
            params.leftMargin = CommonUtil.dip2px(15f)
            findViewById<View>(R.id.indicator).layoutParams = params
            findViewById<NoScrollViewPager>(R.id.viewPager).currentItem = 0
            index = 0
        }

        findViewById<TextView>(R.id.tab2).setOnClickListener {
            findViewById<TextView>(R.id.tab1).setTextColor(resources.getColor(R.color.black))
            findViewById<TextView>(R.id.tab2).setTextColor(resources.getColor(R.color.main))
            val params = findViewById<View>(R.id.indicator).layoutParams as RelativeLayout.LayoutParams
            // Same example: 135 + 450 = 585px, so the indicator spans 585 to 1035px, leaving a
            // 15dp right edge to mirror the first tab.
            params.leftMargin = (CommonUtil.dip2px(45f) + (CommonUtil.getWidth(this) - CommonUtil.dip2px(60f)) / 2f).toInt()
            findViewById<View>(R.id.indicator).layoutParams = params
            findViewById<NoScrollViewPager>(R.id.viewPager).currentItem = 1
            index = 1
        }
        loadDatas()
        // With permission granted, every fix reports through the listener. When it is refused, the
        // whole location row is hidden and the system settings are opened.
        PermissionUtil.requestEach(this, object : PermissionUtil.OnPermissionListener {
            override fun onSucceed() {
                val instance = LocationUtil.getInstance()
                instance.setLocationListener(object : LocationUtil.LocationListener {
                    override fun onLocationChage(location: Location) {
                        lat = location.latitude.toString()
                        log = location.longitude.toString()
                        // Each new fix overwrites lat/log and issues a fresh reverse-geocode
                        // request, so the row shows whichever reply arrives last.
                        getCity(lat ?: "", log ?: "")
                    }
                })
                instance.startLocation(this@SelectCityActivity)

            }

            override fun onFailed(never: Boolean) {
                info("请打开定位权限")
                findViewById<TextView>(R.id.mlLocation).getParentView().visibility = View.GONE
                SettingUtil.toPermission(this@SelectCityActivity)
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION)
        // The broadcast goes out only in switch mode, but the result is set and the screen closed
        // in both modes.
        findViewById<TextView>(R.id.mlLocation).setOnClickListener {
            if (isChangeCity) {
                val intent = Intent(Constant.cityChage)
                intent.putExtra("data", findViewById<TextView>(R.id.mlLocation).text)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }
            // Here intent is the activity's own launch intent, reused as the result data; the
            // broadcast intent above is scoped to the if block.
            intent.putExtra("data", findViewById<TextView>(R.id.mlLocation).text)
            intent.putExtra("lat", lat)
            intent.putExtra("log", log)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /** The shared location util keeps no listener of this screen once it is gone. */
    override fun onDestroy() {
        LocationUtil.getInstance().setLocationListener(null)
        super.onDestroy()
    }

    private var index = 0
    private var list = ArrayList<Fragment>()
    /**
     * Builds a GET query of the form location=lat,log with get_poi=1 against the map service and
     * reads result.address_component from the reply. A null body parses as an empty object, whose
     * missing status reads as 0, so it takes the first branch with a null city. Example: city ""
     * and locality "Y" shows "Y".
     */
    fun getCity(lat: String, log: String) {
        HttpManager.getInstance().get("${Config.MAP_URL}?location=$lat,$log&key=YOUR_TENCENT_MAP_KEY&get_poi=1", object : StringCallback() {
            override fun onSuccess(data: String?) {
                val json = JSONObject(data ?: "{}")
                // Only status 0 with a city is treated as a result; anything else hides the
                // location row.
                if (json.optInt("status") == 0) {
                    val address = json.optJSONObject("result")?.optJSONObject("address_component")
                    var city = address?.optString("city")
                    // Falls back to locality when city is empty.
                    if (StringUtil.isEmpty(city)) {
                        city = address?.optString("locality")
                    }
                    findViewById<TextView>(R.id.mlLocation).text = city
                    findViewById<TextView>(R.id.mlLocation).getParentView().visibility =
                        if (StringUtil.isEmpty(city)) View.GONE else View.VISIBLE

                } else {
                    findViewById<TextView>(R.id.mlLocation).getParentView().visibility = View.GONE
                }
            }
        })
    }

    /**
     * Replaces each page's data from the response: each fragment's list is cleared, refilled from
     * its key and reloaded. A missing key yields null, so that page is left empty rather than
     * keeping old rows.
     */
    private fun loadDatas() {
        val map = hashMapOf<String, Any>("" to "")
        Http.post<Map<String, Any?>>("v2/onetomorecity/listmorecity", true, map) {
            LUtil.e(it.toString())
            val foreignList = it.data?.arrayMapValue("foreigncity")
            val inList = it.data?.arrayMapValue("inlandcity")
            // The casts assume both pages extend ListFragment and fail at runtime if either does
            // not.
            val foreignFragment = list.first() as ListFragment
            foreignFragment.datas.clear()
            foreignList?.let { it1 -> foreignFragment.datas.addAll(it1) }
            foreignFragment.reload()

            val inFragment = list.last() as ListFragment
            inFragment.datas.clear()
            inList?.let { it2 -> inFragment.datas.addAll(it2) }
            inFragment.reload()
        }
    }
}
