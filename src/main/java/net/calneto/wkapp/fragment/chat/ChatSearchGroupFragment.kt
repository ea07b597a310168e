/*
 * Searches groups by keyword, lists the results and opens a group's info screen on tap.
 * onViewCreated binds one datas list to both the row adapter and a CLScoller pointed at
 * v2/friendGroup/pageSearchGroup, then starts the first load. generateParameter builds a map
 * holding only keyWord. When a load finishes with no rows, loadFnish shows a not-found message.
 */
package net.calneto.wkapp.fragment.chat

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlinx.android.synthetic.main.f_chat_group.*
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.chat.GroupInfoActivity
import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.extend.stringValue
import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.base.BaseFragment
import top.valravia.library.utils.StringUtil

class ChatSearchGroupFragment : BaseFragment(), MultiItemTypeAdapter.OnItemClickListener, CLScoller.CLScollerDelegate {
    /**
     * These overrides only forward to BaseFragment.
     */
    override fun handleDatas(data: List<Map<String, Any>>): List<Map<String, Any>> {
        return super.handleDatas(data)
    }

    override fun loadFnishParameter(json: ResultBean<MutableList<Map<String, Any>>>) {
        super.loadFnishParameter(json)
    }

    override fun loadMore() {
        super.loadMore()
    }

    override fun refresh() {
        super.refresh()
    }

    /**
     * Public and empty by default; generateParameter reads its current value each time it is
     * called.
     */
    var keyWord: String = ""

    override fun generateParameter(): HashMap<String, Any> {
        // Built fresh without calling super, so any parameters BaseFragment would add are left
        // out.
        var param = HashMap<String, Any>()
        param["keyWord"] = keyWord
        return param
    }

    private var adapter: CommonAdapter<Map<String, Any?>>? = null
    var clScoller: CLScoller? = null
    private var datas: ArrayList<Map<String, Any?>> = arrayListOf()

    override fun getLayoutID(): Int {
        return R.layout.f_chat_group
    }


    override fun loadFnish(its: List<Map<String, Any>>) {
        super.loadFnish(its)
        // Checked after super, so the base completion handling still runs; an empty result shows a
        // message that no matching group was found.
        if (its.size == 0) {
            info("没有搜到相关群")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        xRecyclerView.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        adapter = object : CommonAdapter<Map<String, Any?>>(
                context,
                R.layout.item_search_chat_group,
                datas
        ) {
            override fun convert(holder: ViewHolder?, t: Map<String, Any?>?, position: Int) {
                var headerImage = StringUtil.toString(t?.get("groupHead"))
                // Rows with no groupHead fall back to the bundled userheader image instead of
                // loading an empty URL.
                if (StringUtil.isNotEmpty(headerImage)) {
                    holder?.setImageUrl(R.id.groupHead, headerImage)
                } else {
                    holder?.setImageResource(R.id.groupHead, R.mipmap.userheader)
                }
                holder?.setText(R.id.groupName, StringUtil.toString(t?.get("groupName")))
                holder?.setText(R.id.groupInfo, StringUtil.toString(t?.get("groupNode")))
                // The count goes through toIntString and gets the 人 suffix, so a count of 12 is
                // displayed as 12人.
                holder?.setText(R.id.groupCount, StringUtil.toIntString(t?.get("personCount")) + "人")
            }

        }
        xRecyclerView.adapter = adapter
        adapter?.setOnItemClickListener(this)
        clScoller = CLScoller(xRecyclerView, "v2/friendGroup/pageSearchGroup", datas)
        clScoller?.delegate = this
        clScoller?.reloadDatas()
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // Uses the same offset as the notice list: position 1 reads datas[0].
        var map = datas[position - 1]
        val groupNo = map.stringValue("groupNo")
        // groupNo is stored on GroupInfoActivity.id before jump, so it is already set when the
        // screen starts.
        GroupInfoActivity.id = groupNo
        jump(GroupInfoActivity::class.java)
    }

    /**
     * Long presses are consumed with no action.
     */
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true
    }

}
