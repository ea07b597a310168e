/*
 * Lists the user's friends in xRecyclerView, filled by a CLScoller that queries the friend
 * endpoint into the shared datas list. The fragment is CLScoller's delegate: generateParameter
 * supplies the keyWord parameter for each request, and loadFnish shows or hides the no_friend view
 * after each load. Tapping a row opens a single chat with that friend. The swipe menu's delete
 * button asks for confirmation, posts a delete request for the row's inviteNo, then reloads the
 * list.
 */
package net.calneto.wkapp.fragment.chat

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.alibaba.fastjson.JSONObject

import kotlinx.android.synthetic.main.f_chat_user.*

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.chat.ChatViewActivity
import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.extend.getParentView
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.http.Http

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.base.BaseFragment
import top.valravia.library.utils.AlertUtil
import top.valravia.library.utils.StringUtil

import wellijohn.org.swipevg.ASwipeLayout

/**
通讯录
*/
class ChatUserFragment : BaseFragment(), MultiItemTypeAdapter.OnItemClickListener, CLScoller.CLScollerDelegate {

    /**
     * Sent as "keyWord" on every request built by generateParameter, and empty by default.
     */
    var keyWord : String = ""

    /**
     * The empty view shows only when this load returned nothing and datas is still empty. If a
     * later load returns 0 rows while datas holds 20, the view stays hidden.
     */
    override fun loadFnish(its: List<Map<String, Any>>) {
        super<CLScoller.CLScollerDelegate>.loadFnish(its)
        if(its.size == 0 && datas.isEmpty()){
            no_friend.visibility = View.VISIBLE
        }else{
            no_friend.visibility = View.GONE
        }
    }

    override fun generateParameter(): HashMap<String, Any> {
        val params = HashMap<String, Any>()
        params["keyWord"] = keyWord
        return params
    }
    //内容
    private var adapter: CommonAdapter<Map<String, Any>>? = null
    /**
     * The same list instance is handed to both the adapter and CLScoller, so rows CLScoller loads
     * appear through the adapter.
     */
    private val datas = mutableListOf<Map<String, Any>>()

    override fun getLayoutID(): Int {
        return R.layout.f_chat_user
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        xRecyclerView.layoutManager = layoutManager

        // Falls back to the bundled userheader image when a row has no userHead.
        adapter = object : CommonAdapter<Map<String, Any>>(context, R.layout.item_chat_user, datas) {
            override fun convert(holder: ViewHolder?, t: Map<String, Any>?, position: Int) {
                val imgUrl = StringUtil.toString(t?.get("userHead"))
                if (StringUtil.isNotEmpty(imgUrl)) {
                    holder?.setImageUrl(R.id.iv_ha, imgUrl)
                } else {
                    holder?.setImageResource(R.id.iv_ha, R.mipmap.userheader)
                }
                holder?.setOnClickListener(R.id.ll_content, View.OnClickListener {
                    onItemClick(xRecyclerView,holder, position)
                })
                holder?.setOnClickListener(R.id.right_menu_content, View.OnClickListener {
                    AlertUtil.confirm("温馨提示", "是否删除该好友？", View.OnClickListener {
                        // An empty inviteNo is sent when the row has none.
                        val inviteNo = t?.stringValue("inviteNo") ?: ""
                        val params = hashMapOf("inviteNo" to inviteNo)
                        Http.post("v2/friendApi/delFriend", true, params) { result: ResultBean<JSONObject> ->
                            result.message?.let { this@ChatUserFragment.success(it) }
                            // Reloads from the start so the deleted friend drops out of the list.
                            clScoller?.reloadDatas()
                        }
                    })
                })
                (holder?.getView<View>(R.id.ll_content)?.getParentView() as? ASwipeLayout)?.setOpen(false)
                holder?.setText(R.id.tv_nm, StringUtil.toString(t?.get("nickName")))
            }
        }
        xRecyclerView.adapter = adapter
        adapter?.onItemClickListener = this
        // The adapter and delegate are set before the first reloadDatas, so that load's callbacks
        // reach this fragment.
        clScoller = CLScoller(xRecyclerView,"v2/friendApi/pageQueryFriend",datas)
        clScoller?.delegate = this
        clScoller?.reloadDatas()
    }

    var clScoller: CLScoller? = null

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        //跳转聊天页面
        val map = datas[position - 1]
        val userNo = map.stringValue("userNo")
        val userNm = map.stringValue("nickName")
        val imgUrl = map.stringValue("userHead")
        // nickName is passed for both name arguments.
        activity?.let { ChatViewActivity.newInstanceSingle(it, userNo, userNm, userNm, imgUrl) }
    }

    /**
     * Returning true consumes the long press with no action.
     */
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true
    }
}
