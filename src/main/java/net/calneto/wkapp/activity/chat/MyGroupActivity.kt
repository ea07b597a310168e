/*
 * Shows the user's chat groups in a scrolling list with a search header and opens a group chat
 * when a row is tapped. A swipe-revealed delete button either dissolves the group or leaves it,
 * depending on whether the user owns it. The same `datas` list is handed to both the adapter and
 * `CLScoller`, and `reloadDatas` is called after a dissolve or exit succeeds. A separate profile
 * request refreshes `USER` and uses it to decide whether the new-group entry is visible.
 */
package net.calneto.wkapp.activity.chat

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.a_my_group.*
import kotlinx.android.synthetic.main.h_my_group.view.*

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.bean.UserBean
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.extend.booleanValue
import net.calneto.wkapp.extend.getParentView
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.http.Http

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.utils.AlertUtil
import top.valravia.library.utils.SPUtil
import top.valravia.library.utils.StringUtil

import wellijohn.org.swipevg.ASwipeLayout

class MyGroupActivity : AppActivity(), MultiItemTypeAdapter.OnItemClickListener {

    /**
     * One instance is shared by the adapter and `CLScoller`, so both must keep working on this
     * same list object rather than a replacement.
     */
    private val datas = ArrayList<Map<String, Any>>()
    /**
     * Stays null until `onCreate` builds it after the adapter, so the delete callbacks reach it
     * through safe calls.
     */
    var clScoller: CLScoller? = null
    private var adapter: CommonAdapter<Map<String, Any>>? = null
    private var header: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_my_group)
        ibBack.setOnClickListener { finish() }

        val manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.VERTICAL

        // Inflating with a null parent drops the root's XML layout params, so full-width params
        // are assigned explicitly below.
        header = LayoutInflater.from(this).inflate(R.layout.h_my_group, null)
        val params = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        header?.layoutParams = params
        header?.searchLayout?.setOnClickListener {
            jump(ChatSearchActivity::class.java)
        }

        xRecyclerView.addHeaderView(header)
        xRecyclerView.layoutManager = manager
        adapter = object : CommonAdapter<Map<String, Any>>(
                this, R.layout.item_my_group, datas) {
            override fun convert(holder: ViewHolder?, t: Map<String, Any>?, position: Int) {
                holder?.setImageUrl(R.id.header, StringUtil.toString(t?.get("groupHead")), R.mipmap.userheader)
                holder?.setText(R.id.title, StringUtil.toString(t?.get("groupName")))
                holder?.setText(R.id.content, StringUtil.toString(t?.get("groupNode")))
                holder?.setText(R.id.count, StringUtil.toString(t?.get("groupPersonNo")) + "人")
                // Row taps go through the same `onItemClick` used by the adapter's item listener,
                // so the index mapping there applies to both.
                holder?.setOnClickListener(R.id.ll_content) {
                    onItemClick(xRecyclerView, holder, position)
                }
                val content = holder?.getView<View>(R.id.ll_content)
                val parentView = if (holder != null && content != null) {
                    content.getParentView()
                } else {
                    null
                }
                (parentView as? ASwipeLayout)?.setOpen(false)

                holder?.setOnClickListener(R.id.delete){
                    //true 解散 。false 退群
                    if (t?.booleanValue("isokOwner") == true) {
                        AlertUtil.confirm("警告", "是否解散群？","确定",View.OnClickListener {
                            val map = HashMap<String, Any>()
                            // A missing group number is sent as an empty string instead of being
                            // skipped.
                            map["groupNo"] = t?.stringValue("groupNo")?:""
                            Http.post<Any>("v2/friendgroup/writedissolve",true,map){
                                // The list is reloaded only in the success callback, so the group
                                // disappears after the server confirms.
                                clScoller?.reloadDatas()

                                it.message?.let { it1 -> success(it1) }
                            }
                        })
                    } else {
                        AlertUtil.confirm("警告", "是否退出该群？","确定",View.OnClickListener {
                            val map = HashMap<String, Any>()
                            map["groupNo"] = t?.stringValue("groupNo")?:""
                            Http.post<Any>("v2/friendgroup/writeexit",true,map){
                                clScoller?.reloadDatas()
                                it.message?.let { it1 -> success(it1) }
                            }
                        })
                    }


                }
            }
        }

        xRecyclerView.adapter = adapter
        adapter?.setOnItemClickListener(this)
        // Built after the adapter is attached, so the first reload has a recycler view with an
        // adapter in place.
        clScoller = CLScoller(xRecyclerView, "friendgroup/querypageusergroups", datas)
        clScoller?.reloadDatas()
        newGroupView.setOnClickListener {
            jump(NewGroupActivity::class.java)
        }
        loadDatas()
    }

    private fun loadDatas(){
        val map = HashMap<String, Any>()
        // Posts with no parameters. The returned data is re-serialized and parsed into `UserBean`
        // before use.
        Http.post<JSONObject>("v2/user/findbyiduserinfo",true,map){
            val json = it.data?.toJSONString()
            val userBean = JSON.parseObject(json, UserBean::class.java)
            userBean?.let {
                // The bean is saved before `USER.load()`, so the user-type check below reads the
                // freshly fetched profile.
                SPUtil.save(it,this)
                USER.load()
                // Only this exact type hides the new-group entry. Any other value shows it.
                if(USER.userType == "普通用户"){
                    newGroupView.visibility = View.GONE
                }else{
                    newGroupView.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // Assumes two rows precede the first group, so position 2 maps to `datas[0]`. Positions
        // below 2 do not map to a group.
        val map = datas[position - 2]
        val groupNo = StringUtil.toString(map["groupNo"])
        val groupName = StringUtil.toString(map["groupName"])
        val groupHead = StringUtil.toString(map["groupHead"])
        ChatViewActivity.newInstanceGroup(this, groupNo, groupName, groupHead)
    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        // Returning true consumes the long press without taking any action.
        return true
    }
}
