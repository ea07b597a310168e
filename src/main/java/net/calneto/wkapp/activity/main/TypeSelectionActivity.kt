/*
 * Shows a single-choice list fetched from a server and returns the chosen row to the caller. The
 * caller sets the companion fields before starting it: titleString becomes the header, urlString
 * is posted with an empty parameter map, and valueKay picks which map entry each row shows. The
 * response callback refills datas with each element that casts to a string map and refreshes the
 * adapter. A row tap copies that map's entries into the intent as extras and finishes with
 * RESULT_OK.
 */
package net.calneto.wkapp.activity.main

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import kotlinx.android.synthetic.main.a_type_selection.*

import net.calneto.wkapp.R
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.http.Http

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder

class TypeSelectionActivity : AppCompatActivity(),MultiItemTypeAdapter.OnItemClickListener {

    /**
     * These static fields are read in onCreate and during row binding, so they must be set before
     * launch, and every instance shares them.
     */
    companion object {
        var titleString = ""
        var urlString = ""
        var valueKay = ""
    }

    private var adapter : CommonAdapter<Map<String,String>>? = null
    private var datas : ArrayList<Map<String,String>> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_type_selection)
        findViewById<TextView>(R.id.titleText).text = titleString
        val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        xRecyclerView.layoutManager = manager
        xRecyclerView.setPullRefreshEnabled(false)
        xRecyclerView.setLoadingMoreEnabled(false)
        adapter = object : CommonAdapter<Map<String,String>>(this, R.layout.item_type_selection, datas) {
          override fun convert(holder: ViewHolder, t: Map<String,String>, position: Int) {
              holder.setText(R.id.mTitle,t.stringValue(valueKay))
          }
        }
        adapter?.setOnItemClickListener(this)
        xRecyclerView.adapter = adapter
        Http.post<List<Any>>(urlString, true, HashMap<String, Any>()) {
            datas.clear()
            it.data?.forEach { o ->
                (o as? Map<String,String>)?.let {map->
                    datas.add(map)
                }
            }
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // The click position is one past the datas index, so position 1 selects datas[0].
        datas[position - 1].forEach {
            intent.putExtra(it.key,it.value)
        }
        setResult(Activity.RESULT_OK,intent)
        finish()
    }

    /**
     * Returning true consumes long presses without any other action.
     */
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true
    }

}
