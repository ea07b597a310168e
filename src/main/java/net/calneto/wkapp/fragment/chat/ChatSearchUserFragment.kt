/*
 * Shows a searchable list of users in a recycler, each with avatar, nickname and an add-friend
 * button that is hidden for rows flagged as friends. In onViewCreated the fragment builds the
 * adapter over datas, then hands that same list, the recycler and the search path to a CLScoller
 * with itself as delegate and asks it to reload. As delegate it supplies keyWord as the request
 * parameter and receives loadFnish after a load. Tapping a row opens a person page in
 * NoBarWebActivity, while tapping the add button asks for a verification text and posts a friend
 * application.
 */
package net.calneto.wkapp.fragment.chat

import com.alibaba.fastjson.JSONObject
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.jcodecraeer.xrecyclerview.XRecyclerView

import net.calneto.wkapp.R
import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.extend.booleanValue
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.http.Http
import net.calneto.wkapp.webview.NoBarWebActivity

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.base.BaseFragment
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.StringUtil
import top.valravia.library.widget.AlertDialog

class ChatSearchUserFragment : BaseFragment(), MultiItemTypeAdapter.OnItemClickListener, CLScoller.CLScollerDelegate {

    /**
     * The adapter and the CLScoller both hold this same list object, so reassigning it after
     * onViewCreated would detach them from each other.
     */
    private var datas = ArrayList<Map<String, Any>>()

    private var adapter: CommonAdapter<Map<String, Any>>? = null

    var clScoller: CLScoller? = null

    /**
     * Read each time generateParameter builds a map, so a change takes effect on the next request.
     */
    var keyWord: String = ""

    override fun loadFnish(its: List<Map<String, Any>>) {
        super.loadFnish(its)
        // Only an empty result produces a message; non-empty results get no extra handling here.
        if (its.size == 0) {
            info("没有搜到相关用户")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL
        getView()!!.findViewById<XRecyclerView>(R.id.xRecyclerView).layoutManager = manager
        adapter = object : CommonAdapter<Map<String, Any>>(context, R.layout.item_search_chat_user, datas) {
            override fun convert(holder: ViewHolder?, t: Map<String, Any>?, position: Int) {
                // A missing or empty userHead falls back to the bundled default avatar.
                val userHead = StringUtil.toString(t?.get("userHead"))
                if (StringUtil.isNotEmpty(userHead)) {
                    holder?.setImageUrl(R.id.civAvatar, userHead)
                } else {
                    holder?.setImageResource(R.id.civAvatar, R.mipmap.userheader)
                }
                // A null item or a false friend flag leaves the add button visible.
                if (t != null && t.booleanValue("friend")) {
                    holder?.setVisible(R.id.tvAddFriend, false)
                } else {
                    holder?.setVisible(R.id.tvAddFriend, true)
                }
                // The listener is set again on every bind, so a recycled holder always captures
                // the current row's item.
                holder?.setOnClickListener(R.id.tvAddFriend, View.OnClickListener {
                    AlertDialog(this@ChatSearchUserFragment.context)
                            .builder()
                            .setHint("请输入验证信息", object : AlertDialog.OnTextCallback {
                                override fun onResult(text: String?) {
                                    // A null item sends an empty friendUserNo and a null text
                                    // sends an empty verifyInfo.
                                    val friendUserNo = if (t == null) "" else t.stringValue("userNo")
                                    val params = hashMapOf("friendUserNo" to friendUserNo, "verifyInfo" to
                                            if (text == null) "" else text)
                                    // The response data is only logged.
                                    Http.post<JSONObject>("v2/friendApi/applyFriend", true, params) {
                                        LUtil.d(it.data?.toJSONString())
                                    }
                                }
                            })
                            .setTitle("好友验证")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定", null)
                            .show()
                })
                holder?.setText(R.id.tvUserName, StringUtil.toString(t?.get("nickName")))
            }
        }
        getView()!!.findViewById<XRecyclerView>(R.id.xRecyclerView).adapter = adapter
        adapter?.setOnItemClickListener(this)
        // Given the same datas list the adapter renders.
        clScoller = CLScoller(getView()!!.findViewById(R.id.xRecyclerView), "v2/userInfo/pageSearchUser", datas)
        clScoller?.delegate = this
        clScoller?.reloadDatas()
    }

    override fun getLayoutID(): Int {
        return R.layout.f_chat_user
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // XRecyclerView counts its refresh header as position 0
        val t = datas[position - 1]
        val userNo = t.stringValue("userNo")
        // Both static fields are set before jump so the opened activity reads this row's values.
        NoBarWebActivity.url = Config.H5_BASE + "v2/components/person.html"
        NoBarWebActivity.parameter = hashMapOf("friendUserNo" to userNo, "person_" to false)
        jump(NoBarWebActivity::class.java)
    }

    /**
     * Returning true consumes the long press without any action.
     */
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true
    }

    override fun generateParameter(): HashMap<String, Any> {
        val parameter: HashMap<String, Any> = HashMap<String, Any>()
        parameter["keyWord"] = keyWord
        return parameter
    }

}
