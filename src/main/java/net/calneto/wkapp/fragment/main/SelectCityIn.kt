package net.calneto.wkapp.fragment.main

import android.app.Activity
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.main.SelectCityActivity
import net.calneto.wkapp.config.Constant
import net.calneto.wkapp.extend.stringValue

import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.base.ListFragment

/**
 * SelectCityActivity's inland cities. The activity fills datas with city rows (cityName, cityNo,
 * lat, log); tapping one picks it.
 */
open class SelectCityIn : ListFragment() {

    companion object {
        /**
         * Does what SelectCityActivity's location row does: broadcasts the city when the city is
         * being changed, then ends the activity with the city's name and coordinates.
         */
        fun pick(activity: Activity, city: Map<String, Any?>) {
            val name = city.stringValue("cityName")
            if (SelectCityActivity.isChangeCity) {
                val intent = Intent(Constant.cityChage)
                intent.putExtra("data", name)
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
            }
            val intent = activity.intent
            intent.putExtra("data", name)
            intent.putExtra("lat", city.stringValue("lat"))
            intent.putExtra("log", city.stringValue("log"))
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }
    }

    override fun getItemLayoutID() = R.layout.item_select_city

    override fun makeLayoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(context)

    override fun initViews(view: View) {
        xRefreshView.setPullRefreshEnabled(false)
        xRefreshView.setLoadingMoreEnabled(false)
    }

    override fun bindingData(holder: ViewHolder, item: Map<String, Any>, position: Int) {
        holder.setText(R.id.cityName, item.stringValue("cityName"))
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // position counts the XRecyclerView header
        activity?.let { pick(it, datas[position - 1]) }
    }
}
