/*
 * Shows a four-column grid built from a fixed list of tool rows. Each row is a map of icon
 * resource, title and target activity class. The adapter binds the icon and title by casting the
 * map values. A tap launches the row's activity through BaseFragment's jump.
 */
package net.calneto.wkapp.fragment

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.tools.translate.TranslateActivity

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.base.BaseFragment

/**
 * MainActivity's tools tab: a grid of tools, each opening its screen.
 */
class ToolsFragment : BaseFragment() {

    /**
     * Every row needs all three keys with these types, because convert and onItemClick cast the
     * values without checks. Adding a tool means adding a map here.
     */
    private val tools = arrayListOf<Map<String, Any>>(
            hashMapOf("image" to R.mipmap.voice_fy, "title" to "翻译", "activity" to TranslateActivity::class.java)
    )

    override fun getLayoutID() = R.layout.f_tools

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Four tools per row, so a fifth tool starts a second row.
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        val adapter = object : CommonAdapter<Map<String, Any>>(context, R.layout.item_tools, tools) {
            override fun convert(holder: ViewHolder, t: Map<String, Any>, position: Int) {
                holder.setImageResource(R.id.image, t["image"] as Int)
                holder.setText(R.id.text, t["title"] as String)
            }
        }
        adapter.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
                // position indexes tools directly, since this plain RecyclerView has no header
                // row.
                @Suppress("UNCHECKED_CAST")
                jump(tools[position]["activity"] as Class<out Activity>)
            }

            // Returning true consumes long presses so they do nothing.
            override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
                return true
            }
        })
        recyclerView.adapter = adapter
    }
}
