/*
 * Shows the user's own page: a three-column grid of four entries, a profile header and a settings
 * button. Every navigation sets the static url, and for settings and profile the parameter, of
 * NoBarWebActivity just before calling jump, because those shared fields are what the next page
 * reads. onResume refreshes the stored USER profile from the server and redraws the header. Grid
 * clicks dispatch on the entry's title either to a web page or to a bottom-sheet share dialog
 * whose buttons go through WxUtil. shared builds a WeChat webpage request on its own and sends it
 * through WxUtil's api.
 */
package net.calneto.wkapp.fragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject

import kotlinx.android.synthetic.main.f_mine.*

import net.calneto.wkapp.R
import net.calneto.wkapp.bean.UserBean
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.isLogin
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.extend.intValue
import net.calneto.wkapp.extend.getParentView
import net.calneto.wkapp.extend.setImageUrl
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.http.Http
import net.calneto.wkapp.utils.WxUtil
import net.calneto.wkapp.webview.NoBarWebActivity

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.base.BaseFragment
import top.valravia.library.utils.BitmapUtil
import top.valravia.library.utils.CommonUtil
import top.valravia.library.utils.StringUtil

class MineFragment : BaseFragment(), MultiItemTypeAdapter.OnItemClickListener {

    /**
     * Order of entries here sets both the grid order and the index onItemClick reads; each entry
     * needs an "image" resource id and a "title" string.
     */
    private val datas = ArrayList<Map<String, Any>>()
    private var adapter: CommonAdapter<Map<String, Any>>? = null

    override fun getLayoutID(): Int {
        return R.layout.f_mine
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRight.setOnClickListener {
            NoBarWebActivity.url = Config.H5_BASE + "v2/components/setting.html"
            // The settings page gets the stored user's isCattlePeople flag under the key "fierce".
            NoBarWebActivity.parameter = hashMapOf("fierce" to USER.isCattlePeople)
            jump(NoBarWebActivity::class.java)
        }
        // A recreated view starts from an empty list.
        datas.clear()
        datas.add(mapOf("image" to R.mipmap.my_wallet, "title" to "我的钱包"))
        datas.add(mapOf("image" to R.mipmap.my_release, "title" to "我的发布"))
        datas.add(mapOf("image" to R.mipmap.my_collection, "title" to "我的收藏"))
        datas.add(mapOf("image" to R.mipmap.inviting_friends, "title" to "邀请好友"))
        // The span count of 3 is reused in convert to size each cell.
        val manager = GridLayoutManager(context, 3)
        xRecyclerView.layoutManager = manager
        xRecyclerView.setPullRefreshEnabled(false)
        xRecyclerView.setLoadingMoreEnabled(false)
        adapter = object : CommonAdapter<Map<String, Any>>(context, R.layout.item_mine, datas) {
            override fun convert(holder: ViewHolder, t: Map<String, Any>, position: Int) {
                val layoutParams = holder.itemView.layoutParams
                // Cells are square, with a side equal to the width from CommonUtil.getWidth
                // divided by the span count; a 1080 px width gives 360 by 360 cells.
                layoutParams.height = CommonUtil.getWidth(this@MineFragment.context) / manager.spanCount
                layoutParams.width = layoutParams.height
                holder.itemView.layoutParams = layoutParams
                holder.setImageResource(R.id.mIvImage, t.intValue("image"))
                holder.setText(R.id.mTvTitle, t.stringValue("title"))
            }
        }
        // The whole parent of the avatar takes the tap, not just the image.
        userHead.getParentView().setOnClickListener {
            NoBarWebActivity.url = Config.H5_BASE + "v2/components/person.html"
            NoBarWebActivity.parameter = hashMapOf("person_" to true)
            jump(NoBarWebActivity::class.java)
        }
        xRecyclerView.adapter = adapter
        adapter?.setOnItemClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Without a login no request is made and the header keeps its current content.
        if (isLogin()) {
            val map = HashMap<String, Any>()
            Http.post<JSONObject>("v2/userLogin/userNoLogin", false, param = map) {
                // The response data is turned into a string and then parsed; a parse failure is
                // caught and printed, which leaves USER and the header unchanged.
                val jsonStr = StringUtil.toString(it.data)
                try {
                    val userBean = JSON.parseObject(jsonStr, UserBean::class.java)
                    USER.nickName = userBean?.nickName
                    USER.userHead = userBean?.userHead
                    // A null bean or null flag stores false.
                    USER.isCattlePeople = userBean?.isCattlePeople ?: false
                    // USER is saved first, so the header shows exactly the values just stored.
                    USER.save()
                    userName.text = USER.nickName
                    userHead.setImageUrl(USER.userHead)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // XRecyclerView 的位置包含刷新头，需减一
        val map = datas[position - 1]
        // Dispatch matches the title text, so a title changed in onViewCreated must also change
        // here; a title with no branch does nothing.
        when (map.stringValue("title")) {
            "我的钱包" -> {
                NoBarWebActivity.url = Config.H5_BASE + "v2/components/wallet.html"
                jump(NoBarWebActivity::class.java)
            }
            "我的票券" -> {
                NoBarWebActivity.url = Config.H5_BASE + "v2/components/wallet.html"
                jump(NoBarWebActivity::class.java)
            }
            "我的发布" -> {
                NoBarWebActivity.url = Config.H5_BASE + "v2/components/release.html"
                jump(NoBarWebActivity::class.java)
            }
            "我的收藏" -> {
                NoBarWebActivity.url = Config.H5_BASE + "v2/components/collect.html"
                jump(NoBarWebActivity::class.java)
            }
            "我的活动" -> {
                NoBarWebActivity.url = Config.H5_BASE + "v2/components/wallet.html"
                jump(NoBarWebActivity::class.java)
            }
            "邀请好友"->{
                // A new dialog is built on every tap.
                var dialog = BottomSheetDialog(context)
                dialog.setContentView(R.layout.d_shared)
                // Each button is wired only if the layout contains its id.
                val mWx = dialog.findViewById<View>(R.id.mWx)
                if (mWx != null) {
                    // Both share buttons send the same text and download link and differ only in
                    // the first argument, 0 here and 1 for moments; the dialog closes after the
                    // call returns.
                    mWx.setOnClickListener { view ->
                        WxUtil.getInstance().shared(0, "Gokong全球华人一站式生活服务平台,要你来玩!","上GoKong,玩转全球人脉！跟同城牛人一起投资好项目;实用工具、二手交易、招聘求职...海外创业、海外生活服务尽在Gokong!","",Config.H5_BASE+"/v2/components/download.html")
                        dialog.dismiss()
                    }
                }

                val mClose = dialog.findViewById<View>(R.id.mClose)
                if (mClose != null) {
                    mClose.setOnClickListener({ view -> dialog.dismiss()})
                }
                //朋友圈
                val mPy = dialog.findViewById<View>(R.id.mPy)
                if (mPy != null) {
                    mPy.setOnClickListener { view ->
                        WxUtil.getInstance().shared(1, "Gokong全球华人一站式生活服务平台,要你来玩!","上GoKong,玩转全球人脉！跟同城牛人一起投资好项目;实用工具、二手交易、招聘求职...海外创业、海外生活服务尽在Gokong!","",Config.H5_BASE+"/v2/components/download.html")
                        dialog.dismiss()
                    }
                }
                // Shown only after all listeners are attached.
                dialog.show()
            }
        }
    }

    /**
     * @param type 微信会话（0）、朋友圈（1），其他为收藏
     * @param image 未使用，缩略图固定为应用图标
     */
    fun shared(type:Int,title: String,desc:String, image: String, url: String) {
        //创建一个WXWebpageObject对象，用于封装要分享的Url网页的信息
        val webpage = WXWebpageObject()
        webpage.webpageUrl = url
        //主要是封装一个WXMediaMessage对象
        val msg = WXMediaMessage(webpage)
        // The thumbnail always comes from the app logo resource.
        val thumbBmp  = BitmapFactory.decodeResource(resources,R.mipmap.logo_black)
        msg.thumbData = BitmapUtil.bitmapToByte(thumbBmp)
        msg.title = title
        msg.description = desc
        val req = SendMessageToWX.Req()
        // The transaction is "webpage" followed by the current millisecond count, so requests sent
        // at different milliseconds get different ids.
        req.transaction = buildTransaction("webpage")
        req.message = msg
        if (type==0){
            req.scene =  SendMessageToWX.Req.WXSceneSession
        }else if (type ==1){
            req.scene =   SendMessageToWX.Req.WXSceneTimeline
        }else{
            req.scene = SendMessageToWX.Req.WXSceneFavorite
        }

        // If WxUtil's api is null, nothing is sent and nothing reports it.
        WxUtil.getInstance().api?.sendReq(req)
    }

    private fun buildTransaction(type: String?): String {
        // A null type gives only the millisecond string.
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        // Returning true consumes the long press without doing anything.
        return true
    }

}
