/*
 * Shows a paged list of chat service notices from chatservicemessage/querypagechatservicemessage
 * and lets the user act on each one. onViewCreated hands one datas list to both the row adapter
 * and a CLScoller, then asks the CLScoller to load, so the rows drawn and the rows tapped come
 * from the same list. A tap first posts a read-state change for a notice whose readState is
 * 10200001, and that post's callback reloads the list. It then branches on noticeType to show a
 * confirm dialog that posts an audit request, to open a web page, or to do nothing.
 */
package net.calneto.wkapp.fragment.chat

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import kotlinx.android.synthetic.main.f_chat_notice.*
import net.calneto.wkapp.R
import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.http.Http
import net.calneto.wkapp.webview.NoBarWebActivity
import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.base.BaseFragment
import top.valravia.library.utils.AlertUtil
import top.valravia.library.utils.StringUtil

class ChatNoticeFragment : BaseFragment(), MultiItemTypeAdapter.OnItemClickListener, CLScoller.CLScollerDelegate {
    /**
     * These overrides only forward to BaseFragment, so parameters, data handling, load completion,
     * paging and refresh all keep the base behaviour.
     */
    override fun generateParameter(): HashMap<String, Any> {
        return super.generateParameter()
    }

    override fun handleDatas(data: List<Map<String, Any>>): List<Map<String, Any>> {
        return super.handleDatas(data)
    }

    override fun loadFnish(its: List<Map<String, Any>>) {
        super.loadFnish(its)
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

    private var adapter: CommonAdapter<Map<String, Any?>>? = null
    var clScoller: CLScoller? = null
    /**
     * Passed by reference to the adapter and to CLScoller, so it must stay the same instance;
     * onItemClick indexes straight into it.
     */
    private var datas: ArrayList<Map<String, Any?>> = arrayListOf()

    override fun getLayoutID(): Int {
        return R.layout.f_chat_notice
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        xRecyclerView.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        adapter = object : CommonAdapter<Map<String, Any?>>(
                context,
                R.layout.item_chat_notice,
                datas
        ) {
            override fun convert(holder: ViewHolder?, t: Map<String, Any?>?, position: Int) {
                // Missing keys go through StringUtil.toString, so a row with no readState takes
                // the grey branch below.
                val readState = StringUtil.toString(t?.get("readState"))
                holder?.setText(R.id.title, StringUtil.toString(t?.get("sendTitle")))
                val content = StringUtil.toString(t?.get("sendText"))
                // sendText is rendered as HTML markup, so tags in it are applied rather than shown
                // as text.
                holder?.setText(R.id.content, Html.fromHtml(content))
                // Only position 1 shows the top view, which matches the offset onItemClick
                // applies, where position 1 reads datas[0].
                if (position == 1) {
                    holder?.setVisible(R.id.top, true)
                } else {
                    holder?.setVisible(R.id.top, false)
                }
                // unread notices are drawn dark, read ones grey
                if (readState == "10200001") {
                    holder?.setTextColor(R.id.title, Color.parseColor("#010101"))
                    holder?.setTextColor(R.id.content, Color.parseColor("#010101"))
                } else {
                    holder?.setTextColor(R.id.title, Color.parseColor("#CACACA"))
                    holder?.setTextColor(R.id.content, Color.parseColor("#CACACA"))
                }
            }

        }
        xRecyclerView.adapter = adapter
        // The fragment itself handles taps and reads the same datas list that the adapter draws.
        adapter?.setOnItemClickListener(this)
        clScoller = CLScoller(xRecyclerView, "chatservicemessage/querypagechatservicemessage",datas)
        clScoller?.delegate = this
        // First load; doReaded triggers this again after a read-state update.
        clScoller?.reloadDatas()
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // Positions are taken as one past the list index: position 1 reads datas[0], and position
        // 3 reads datas[2].
        val map = datas[position - 1]
        // Runs before the type switch, so the read-state post is sent even if the type has no
        // action or the dialog is cancelled.
        if (map.stringValue("readState") == "10200001") {
            doReaded(map.stringValue("id"))
        }
        when (map.stringValue("noticeType")) {
            "10390001" -> {
            }
            "10390002" -> AlertUtil.confirm(map.stringValue("sendTitle"), "是否同意？", "取消", "同意",
                    View.OnClickListener {
                    },
                    View.OnClickListener {
                        // Accept path for type 10390002: serviceNo is sent as inviteNo with
                        // auditState 10150002; the cancel listener above does nothing.
                        var param = HashMap<String, Any?>()
                        param["inviteNo"] = map.stringValue("serviceNo")
                        param["auditState"] = "10150002"
                        Http.post<Any>("v2/friendinvite/auditfriendinvite", true, param) {
                            val message = it.message
                            if (message != null) {
                                // The server's message is shown only when it is non-null.
                                success(message)
                            }
                        }
                    })
            "10390003" -> {
                AlertUtil.confirm(map.stringValue("sendTitle"), "是否同意？", "取消", "同意",
                        View.OnClickListener {
                        },
                        View.OnClickListener {
                            var param = HashMap<String, Any?>()
                            param["inviteNo"] = map.stringValue("serviceNo")
                            // Unlike the 10390002 branch, this endpoint gets a boolean auditState
                            // rather than a code string.
                            param["auditState"] = true
                            Http.post<Any>("v2/friendGroupUser/auditInvite", true, param) {
                                val message = it.message
                                if (message != null) {
                                    success(message)
                                }
                            }
                        })
            }
            "10390004" -> {
                // The URL is stored on NoBarWebActivity before jump, so it is already set when the
                // screen starts; 10390001 and any unlisted type take no action.
                NoBarWebActivity.url = map.stringValue("sendUrl")
                jump(NoBarWebActivity::class.java)
            }
        }
    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        // Every long press is reported as handled and does nothing else.
        return true
    }

    /**
     * Posts readState 10200002 for the given id, then reloads the list through CLScoller in the
     * post callback so the row colours follow the new state.
     */
    fun doReaded(id: String) {
        var param = HashMap<String, Any>()
        param["id"] = id
        param["readState"] = "10200002"
        Http.post<Any>("v2/serviceMessage/setServiceMessageReadState", true, param) {
            clScoller?.reloadDatas()
        }
    }

}
