/*
 * Shows one group's details and lets the user act on it according to their role: visitor, member
 * or owner. The group number comes from the static `id`, which must be set before the screen
 * starts. Each `onResume` fetches the group details, keeps them in `data` and rebuilds the views
 * and the member grid from them. The buttons and rows read `data` and pass values to the next
 * screen through static fields on that screen's class. The group picture is changed in steps:
 * permission check, image pick, compression, upload, then a call that stores the uploaded path as
 * the group's picture.
 */
package net.calneto.wkapp.activity.chat

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.hyphenate.chat.EMClient
import com.hyphenate.exceptions.HyphenateException
import java.io.File
import kotlinx.android.synthetic.main.a_group_info.*
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.extend.arrayMapValue
import net.calneto.wkapp.extend.booleanValue
import net.calneto.wkapp.extend.getParentView
import net.calneto.wkapp.extend.intValue
import net.calneto.wkapp.extend.limit
import net.calneto.wkapp.extend.setImageUrl
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.http.Http
import net.calneto.wkapp.webview.NoBarWebActivity
import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.http.StringCallback
import top.valravia.library.manager.ImageManager
import top.valravia.library.manager.PhotoManager
import top.valravia.library.manager.ThreadManager
import top.valravia.library.other.DirConfig
import top.valravia.library.utils.AlertUtil
import top.valravia.library.utils.HttpUtil
import top.valravia.library.utils.JsonUtil
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.PermissionUtil
import top.valravia.library.utils.SettingUtil
import top.valravia.library.utils.StringUtil
import top.valravia.library.utils.TUtil
import top.valravia.library.widget.StateButton

class GroupInfoActivity : AppActivity(), MultiItemTypeAdapter.OnItemClickListener {
    /**
     * Latest group details from `queryGroupDetails`. It is assigned only in the `loadDatas`
     * callback, so any handler that reads it depends on that request having returned.
     */
    private lateinit var data: Map<String, Any?>
    /**
     * The list that backs the member grid. The adapter is built over this same list, so it is only
     * ever cleared and refilled in place.
     */
    private val datas = ArrayList<Map<String, Any?>>()
    private var adapter: CommonAdapter<Map<String, Any?>>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_group_info)
        // Four columns, so the at most eight cells from `initHeaders` take up two rows.
        val layoutManager = GridLayoutManager(this, 4)
        headers.layoutManager = layoutManager
        // Each cell's `type` chooses how it is drawn: `user` cells show an avatar and nickname,
        // while `add` and `del` cells show only an icon.
        adapter = object : CommonAdapter<Map<String, Any?>>(this, R.layout.item_group_info, datas) {
            override fun convert(holder: ViewHolder?, t: Map<String, Any?>?, position: Int) {
                t?.stringValue("type")?.apply {
                    when (this) {
                        "add" -> {
                            // View holders are reused, so the name is cleared here; otherwise the
                            // nickname of the user last shown in this holder would stay visible.
                            holder?.setText(R.id.name, "")
                            holder?.setImageResource(R.id.avatar, R.mipmap.add)
                        }
                        "del" -> {
                            holder?.setText(R.id.name, "")
                            holder?.setImageResource(R.id.avatar, R.mipmap.del)
                        }
                        "user" -> {
                            // If the head URL is empty, the default user picture is shown instead.
                            val url = StringUtil.toString(t?.get("userHead"))
                            if (StringUtil.isNotEmpty(url)){
                                holder?.setImageUrl(R.id.avatar, url)
                            }else {
                                holder?.setImageResource(R.id.avatar, R.mipmap.userheader)
                            }
                            holder?.setText(R.id.name, StringUtil.toString(t?.get("nickName")));
                        }
                    }
                }
            }
        };
        headers.setAdapter(adapter)
        adapter?.setOnItemClickListener(this)
        ibBack.setOnClickListener { finish() }
        //全部成员
        (allMember.parent as View).setOnClickListener {
            AllMembersActivity.groupNo = id
            jump(AllMembersActivity::class.java)
        }
        //群公告
        (groupNotice.parent as View).setOnClickListener{
            val groupNode = data.stringValue("groupNode")
            GroupNoticeActivity.groupNo = id
            GroupNoticeActivity.groupNode = groupNode
            jump(GroupNoticeActivity::class.java)
        }
        //群名称
        (groupNameText.parent as View).setOnClickListener {
            val groupName = data.stringValue("groupName")
            GroupNameActivity.groupNo = id
            GroupNameActivity.groupName = groupName
            jump(GroupNameActivity::class.java)
        }
        //编辑群头像
        groupHeader.setOnClickListener {
            getImage()
        }
        // The do-not-disturb state is read from local preferences under the key `group`, one
        // boolean per group number, and is false if nothing has been stored yet.
        val sharedPreferences = getSharedPreferences("group", Context.MODE_PRIVATE)
        val isOpen = sharedPreferences.getBoolean(id, false)
        switchView.setChecked(isOpen)
        //消息免打扰
        switchView.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // The SDK call runs on a worker thread. The flag is stored only if
                // blockGroupMessage returns without throwing; if it throws, the switch turns back,
                // without the animation so that this listener is not called again.
                ThreadManager.getInstance().execute(Runnable {
                    try {
                        //调用环信接口 设置群组消息屏蔽
                        EMClient.getInstance().groupManager().blockGroupMessage(id);
                        //保存到本地
                        getSharedPreferences("group", Context.MODE_PRIVATE).edit()
                                .putBoolean(id, isChecked).apply()
                    } catch (e: HyphenateException) {
                        // On failure, the switch goes back to unchecked, because this branch was
                        // entered when it turned on.
                        runOnUiThread { switchView.setEnableEffect(false); switchView.setChecked(false); switchView.setEnableEffect(true) }
                    }
                })
            } else {
                // The unblock path mirrors the block path: on success it stores false, and on
                // failure it sets the switch back to checked.
                ThreadManager.getInstance().execute(Runnable {
                    try {
                        //调用环信接口 解除群组消息屏蔽
                        EMClient.getInstance().groupManager().unblockGroupMessage(id);
                        //保存到本地
                        getSharedPreferences("group", Context.MODE_PRIVATE).edit()
                                .putBoolean(id, isChecked).apply()
                    } catch (e: HyphenateException) {
                        runOnUiThread { switchView.setEnableEffect(false); switchView.setChecked(true); switchView.setEnableEffect(true) }
                    }
                })
            }
        }
        //解散，退群，申请加群
        submitBtn.setOnClickListener { view->
            val text = (view as StateButton).text.toString()
            // The action depends on the button's current label, which `initViews` sets. The labels
            // there and the strings here must match exactly, or a press does nothing.
            when (text) {
                "申请加群" -> {
                    //申请加入群聊
                    val authentication = data.booleanValue("joinMark")
                    // `joinMark` is the same flag the owner toggles with `mSwitchButton`. When it
                    // is true, the request goes through the verification screen; when it is false,
                    // a confirm dialog sends `applyJoin` directly with an empty `verifyInfo`.
                    if (authentication) {
                        FriendVerificationActivity.groupNo = data.stringValue("groupNo")
                        jump(FriendVerificationActivity::class.java)
                    } else {
                        //存在直接加入
                        AlertUtil.confirm("温馨提示", "是否申请加入该群?", "取消", "确定",
                                null, View.OnClickListener {
                            val params = hashMapOf<String, Any>()
                            params["groupNo"] = data.stringValue("groupNo")
                            params["verifyInfo"] = ""
                            Http.post("v2/friendGroupUser/applyJoin", true, params)
                            { _: ResultBean<JSONObject> ->
                                AlertUtil.alert("邀请成功", "请耐心等待用户确认",
                                        "OK，我知道了！", View.OnClickListener {  })
                            }
                        })
                    }
                }
                "解散该群" -> AlertUtil.confirm("温馨提示", "是否解散该群", View.OnClickListener {
                            //解散群
                            val params = hashMapOf<String, Any>()
                            // Dissolving takes the group number from the loaded details, while
                            // leaving (below) uses `id`.
                            params["groupNo"] = data.stringValue("groupNo")
                            Http.post("v2/friendGroup/dissolveGroup", true, params)
                            { bean: ResultBean<JSONObject> ->
                                bean.message?.apply { success(this) }
                                // The screen closes in the success callback, after any server
                                // message has been shown.
                                self.finish()
                            }
                        })
                "退出该群" ->  AlertUtil.confirm("温馨提示", "是否退出该群", View.OnClickListener {
                            //退出该群
                            val params = hashMapOf<String, Any>()
                            params["groupNo"] = id
                            Http.post("v2/friendGroupUser/exitGroup", true, params)
                            { bean: ResultBean<JSON> ->
                                bean.message?.apply { success(this) }
                                self.finish()
                            }
                        })
            }
        }
    }

    /**
     * Reloading on every resume means that edits made on the name, notice or member screens show
     * up when the user returns.
     */
    override fun onResume() {
        super.onResume()
        loadDatas()
    }

    fun loadDatas() {
        val params = hashMapOf<String, Any>()
        params["groupNo"] = id
        Http.post("v2/friendGroup/queryGroupDetails", true, params)
        { bean: ResultBean<JSONObject> ->
            data = bean.data as Map<String, Any?>
            LUtil.d(JsonUtil.beanToJson(data))
            initViews(data)
        }
    }

    private fun initViews(data: Map<String, Any?>) {
        val groupName = data.stringValue("groupName")
        // For example, `groupName` "A" with `groupCount` 5 gives the title "A(5)人".
        val groupCount = data.intValue("groupCount").toString()
        //是否参与群
        val isokJoin = data.booleanValue("isokJoin")
        //是否群主
        val isokOwner = data.booleanValue("isokOwner")
        titleText.text = groupName + "($groupCount" + ")人"
        allMember.text = "全部成员($groupCount" + ")人"
        // The member/visitor branch runs first, and the owner branch below then overrides it. An
        // owner who is also a member ends with the label "解散该群" and a hidden switch row.
        if (isokJoin) {
            //如果参与群
            submitBtn.text = "退出该群"
            (switchView.parent as View).visibility = View.VISIBLE
            (allMember.parent as View).visibility = View.VISIBLE
        } else {
            (switchView.parent as View).visibility = View.GONE
            submitBtn.text = "申请加群"
            (allMember.parent as View).visibility = View.GONE
        }
        groupNotice.text = data.stringValue("groupNode")
        groupNameText.text = groupName
        //群头像
        val groupHead = data.stringValue("groupHead")
        groupHeader.setImageUrl(groupHead,R.mipmap.userheader)
        // Only the owner gets the edit arrows, the enabled name, notice and head views, and the
        // `joinMark` switch.
        if (isokOwner) {
            (switchView.parent as View).visibility = View.GONE
            submitBtn.text = "解散该群"
            groupEditName.text = "修改群头像"
            editGroupHead.visibility = View.VISIBLE
            groupNameRight.visibility = View.VISIBLE
            groupNoticeRight.visibility = View.VISIBLE
            (groupNameText.parent as View).isEnabled = true
            (groupNotice.parent as View).isEnabled = true
            groupHeader.isEnabled = true
            //可以修改
            mSwitchButton.getParentView().visibility = View.VISIBLE
            // The checked state is set before the listener is attached, so showing the loaded
            // value does not send an update.
            mSwitchButton.isChecked = data.booleanValue("joinMark")
            mSwitchButton.setOnCheckedChangeListener { _, newIsChecked ->
                val params = hashMapOf<String, Any>()
                params["joinMark"] = newIsChecked
                params["groupNo"] = id
                // Only `joinMark` and `groupNo` are sent. The same endpoint updates the head in
                // `chageGrouHeader`, so each call carries only the field it changes.
                Http.post("v2/friendGroup/updateGroupData", true, params)
                { _: ResultBean<JSONObject> ->
                }
            }
        } else {
            groupEditName.text = "群头像"
            //不可以修改
            editGroupHead.visibility = View.GONE
            groupNameRight.visibility = View.GONE
            groupNoticeRight.visibility = View.GONE
            (groupNameText.parent as View).isEnabled = false
            (groupNotice.parent as View).isEnabled = false
            groupHeader.isEnabled = false
            // Non-owners do not see the join-verification row.
            mSwitchButton.getParentView().visibility = View.GONE
        }
        val users = ArrayList<Map<String, Any?>>()
        // Each member map is copied and tagged as `type` "user" so that the adapter and
        // `onItemClick` can tell it apart from the add and delete cells.
        for (user in data.arrayMapValue("groupUsers")) {
            val m = user.toMutableMap()
            m["type"] = "user"
            users.add(m)
        }
        initHeaders(isokOwner, isokJoin, users)
    }

    /**
     * Builds the grid cells from the caller's role. The limits give owner 6 users plus add and
     * delete cells, member 7 users plus add, and visitor 8 users, so none exceeds eight cells. For
     * example, an owner of a ten-member group sees six avatars, then "+" and "-".
     */
    private fun initHeaders(isokOwner: Boolean, isokJoin: Boolean, users: ArrayList<Map<String, Any?>>) {
        LUtil.d("-------")
        var datas: ArrayList<Map<String, Any?>> = ArrayList()
        if (isokOwner) {
            //        1.用户为群主需要显示前6个用户，“+”“-”两个按钮
            datas = users.limit(6)//取前6个成员
            // The add and delete cells carry the group number so that `onItemClick` can pass it to
            // the invite or delete screens.
            val addCell = HashMap<String, Any>()
            addCell["groupNo"] = id
            addCell["type"] = "add"
            datas.add(addCell)
            val delCell = HashMap<String, Any>()
            delCell["groupNo"] = id
            delCell["type"] = "del"
            datas.add(delCell)
        } else {
            if (isokJoin) {
                //        2.用户为参与群需要显示前7个用户，“+”一个按钮
                datas = users.limit(7)
                val addCell = HashMap<String, Any>()
                addCell["groupNo"] = id
                addCell["type"] = "add"
                datas.add(addCell)
            } else {
                //        3.用户为游客或未加入群需要显示前8个
                datas = users.limit(8)
            }
        }
        // The list is refilled in place because the adapter holds a reference to this same list.
        this.datas.clear()
        this.datas.addAll(datas)
        adapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * Set by the caller before this activity starts. It is read in `onCreate` and in many
         * requests, and uninitialised access throws.
         */
        lateinit var id: String
    }

    /**
     * Uses the `type` tag to choose the target. For users, it opens the H5 person page with
     * `friendUserNo` and `person_` set to false. For add and del, it opens the invite or delete
     * screen for the cell's group.
     */
    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        val data = datas[position -1]
        when (data.stringValue("type")) {
            "user" ->{
                val userNo = data.stringValue("userNo")
                NoBarWebActivity.url = Config.H5_BASE + "v2/components/person.html"
                NoBarWebActivity.parameter = hashMapOf("friendUserNo" to userNo, "person_" to false)
                jump(NoBarWebActivity::class.java)
            }
            "del" -> {
                DeleteMemberActivity.groupNo = data.stringValue("groupNo")
                jump(DeleteMemberActivity::class.java)
            }
            "add" ->{
                InvitingGroupActivity.groupNo = data.stringValue("groupNo")
                jump(InvitingGroupActivity::class.java)
            }
        }
    }

    /**
     * Returning true consumes every long press, so nothing else acts on it.
     */
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true
    }
    /**
     * Needs both camera and storage permission. If either is refused, the user gets an error toast
     * and is sent to the app's permission settings.
     */
    fun getImage() {
        PermissionUtil.requestEach(this, "", "", object : PermissionUtil.OnPermissionListener {
            override fun onSucceed() {
                takeImage()
            }

            override fun onFailed(never: Boolean) {
                TUtil.error(self.application, "请授予相机和访问SD卡权限", 2)
                SettingUtil.toPermission(self)
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun takeImage() {
        val params = hashMapOf<String, Any?>()

        val uploadParams = hashMapOf<String, Any?>()
        uploadParams["type"] = 1
        LUtil.e(JsonUtil.beanToJson(params))
        // Only the first selected path is used. It is compressed into `DirConfig.HOME_IMAGE`, and
        // the resulting file is uploaded as `img` together with `type` 1.
        PhotoManager.getInstance().popSelecte(this, false,1, object : PhotoManager.ImageSelecteListener {
            override fun onImageSelecte(list: List<String>) {
                LUtil.e(list.toString())
                if (list.size>0){
                    val imgPath = list[0]
                    ImageManager.getInstance().compress(this@GroupInfoActivity, imgPath, DirConfig.HOME_IMAGE,
                            object : ImageManager.SimpleImageCompressListener() {
                                override fun onSuccess(file: File) {
                                    LUtil.d(file.absolutePath)
                                    uploadParams["img"] = file
                                    upload("v2/upload/ftpImg", uploadParams)
                                }

                                // Compression errors show their message only if it is non-empty;
                                // otherwise nothing is shown.
                                override fun onError(e: Throwable) {
                                    if (StringUtil.isNotEmpty(e.message)){
                                        e.message?.apply {
                                            TUtil.error(self, this, 2)
                                        }
                                    }

                                }
                            })
                }

            }
        })
    }

    /**
     * Posts a multipart upload and, when it succeeds, passes the returned path on to
     * `chageGrouHeader`.
     */
    private fun upload(url: String, params: Map<String, Any?>) {
        LUtil.e(JsonUtil.beanToJson(params))
        val handler = Handler()
        // Schedules `hide()` 15 seconds later, whatever the upload outcome.
        handler.postDelayed({ hide() }, 15000)
        // Relative paths such as "v2/upload/ftpImg" are resolved through `Config.getURL`, and full
        // URLs starting with "http" are used as given.
        val action = if (!url.startsWith("http")) {
            Config.getURL(url)
        } else {
            url
        }
        HttpUtil.getInstance().upload(action, true, params, null, object : StringCallback() {
            override fun onSuccess(data: String) {
                val result = JSON.parseObject(data, ResultBean::class.java)
                val resultData = result.data
                // A failed upload has no data: its message is shown and the head stays as it was.
                if (StringUtil.isEmpty(resultData?.toString())) {
                    LUtil.e("返回数据异常" + result.toString())
                    result.message?.let { TUtil.error(self, it, 2) }
                    return
                }
                // The returned data is treated as the new image path and sent as the group's head.
                val path = result.data!!.toString()
                chageGrouHeader(path)
            }
        })
    }

    /**
     * The displayed head changes only after the server accepts the new path, so on failure the
     * screen keeps the old picture.
     */
    fun chageGrouHeader( path: String) {
        val params = hashMapOf<String, Any>()
        params["groupHead"] = path
        params["groupNo"] = id
        Http.post("v2/friendGroup/updateGroupData", true, params)
        { _: ResultBean<JSONObject> ->
            groupHeader.setImageUrl(path,R.mipmap.userheader)
        }
    }
}
