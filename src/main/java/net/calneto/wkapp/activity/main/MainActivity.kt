/*
 * Hosts the app's five-tab home screen, a ViewPager of five fragments switched by custom tab
 * buttons, plus a grid pop-up of posting shortcuts opened from the middle tab or the add button.
 * On creation it wires the tabs and registers two local broadcast receivers, which onDestroy
 * unregisters. It also checks for an app update, queries a one-time marketing pop-up, requests
 * storage permission and starts location tracking; each location fix is saved to USER and
 * uploaded. The fourth tab's badge is set both by a broadcast receiver and by onResume, which also
 * logs the user into the chat client. Tab highlighting relies on setCurrentItem calling clean()
 * first to reset every tab.
 */
package net.calneto.wkapp.activity.main

import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.alibaba.fastjson.JSONObject
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.vector.update_app.UpdateAppBean
import com.vector.update_app.UpdateDialogFragment

import kotlinx.android.synthetic.main.a_main.*
import kotlinx.android.synthetic.main.d_main.mRecyclerView

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.activity.chat.NewGroupActivity
import net.calneto.wkapp.activity.login.LoginActivity
import net.calneto.wkapp.common.DispatchQueue
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.isLogin
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.config.Constant
import net.calneto.wkapp.extend.getSecurityString
import net.calneto.wkapp.extend.intValue
import net.calneto.wkapp.extend.setImageUrl
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.fragment.EmptyFragment
import net.calneto.wkapp.fragment.MainFragment
import net.calneto.wkapp.fragment.MessageFragment
import net.calneto.wkapp.fragment.MineFragment
import net.calneto.wkapp.fragment.ToolsFragment
import net.calneto.wkapp.http.DefultManager
import net.calneto.wkapp.http.Http
import net.calneto.wkapp.utils.HMSPushHelper
import net.calneto.wkapp.webview.NoBarWebActivity

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.FragmentAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.other.DirConfig
import top.valravia.library.utils.CommonUtil
import top.valravia.library.utils.ImageUtil
import top.valravia.library.utils.LUtil
import top.valravia.library.utils.LocationUtil
import top.valravia.library.utils.PermissionUtil
import top.valravia.library.utils.SettingUtil
import top.valravia.library.utils.StringUtil
import top.valravia.library.utils.TUtil

class MainActivity : AppActivity() {
    /**
     * Fragments in tab order: index i is the page for tab i+1, so the order of adds in onCreate
     * must match the indices passed to setCurrentItem.
     */
    private val list = arrayListOf<Fragment>()
    private var firstTime: Long = 0
    /**
     * Shortcut entries for the pop-up grid; each map carries an "image" drawable id and a "title"
     * string, and onItemClick also matches on the title to pick the target screen.
     */
    private var mIcons: MutableList<Map<String, Any>> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_main)
        val fragmentA = MainFragment()
        val fragmentB = ToolsFragment()
        val fragmentC = EmptyFragment()
        val fragmentD = MessageFragment()
        val fragmentE = MineFragment()
        list.add(fragmentA)
        list.add(fragmentB)
        list.add(fragmentC)
        list.add(fragmentD)
        list.add(fragmentE)
        viewPager.offscreenPageLimit = -1
        viewPager.adapter = FragmentAdapter(supportFragmentManager, list)
        // Each tab switches the page and then hides its own badge; the badge is hidden even when
        // setCurrentItem returns early for a logged-out user on tabs 4 and 5.
        tab1.setOnClickListener {
            setCurrentItem(0)
            tab1_brage.visibility = View.INVISIBLE
        }
        tab2.setOnClickListener {
            setCurrentItem(1)
            tab2_brage.visibility = View.INVISIBLE
        }
        tab3.setOnClickListener {
            setCurrentItem(2)
            tab3_brage.visibility = View.INVISIBLE
        }
        tab4.setOnClickListener {
            setCurrentItem(3)
            tab4_brage.visibility = View.INVISIBLE
        }
        tab5.setOnClickListener {
            setCurrentItem(4)
            tab5_brage.visibility = View.INVISIBLE
        }
        // Selecting index 0 here applies tab 1's bold black styling and shows page 0 before the
        // user taps anything.
        setCurrentItem(0)
        HMSPushHelper.getInstance().getHMSToken(this)
        // One receiver listens for both Constant.hasMessage and Constant.hasNotice, so either
        // broadcast refreshes the badge from USER.noticeMessageCount.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(hasMessage, IntentFilter(Constant.hasMessage).apply {
                addAction(Constant.hasNotice)
            })
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(cityChange, IntentFilter(Constant.cityChage))
        getVersion()
        queryMarketingPop()
        tab1_text.text = USER.cityName
        // Once location permission is granted, every fix is stored in USER and sent to the server
        // through uploadUser.
        initLocation()
        // Three entries, so the three-column grid in show() renders them as a single row.
        mIcons.add(hashMapOf("image" to R.mipmap.chinese_circle, "title" to "华人圈"))
        mIcons.add(hashMapOf("image" to R.mipmap.new_group, "title" to "我要建群"))
        mIcons.add(hashMapOf("image" to R.mipmap.information_release, "title" to "资讯发布"))
        // Logged-out users are sent to login instead of seeing the shortcut grid.
        addBtn.setOnClickListener {
            if (!isLogin()) {
                info("请登录")
                jump(LoginActivity::class.java)
                return@setOnClickListener
            }
            show()
        }
        // On success all device images are loaded through ImageUtil; on refusal the user is told
        // and sent to the app's permission settings.
        PermissionUtil.requestEach(this, object : PermissionUtil.OnPermissionListener {
            override fun onSucceed() {
                ImageUtil.getInstance().getAllImage(this@MainActivity)
            }

            override fun onFailed(never: Boolean) {
                info("请打开存储权限")
                SettingUtil.toPermission(this@MainActivity)
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Builds a new dialog on every call, sized to the screen's width and height, and fills a
     * three-column grid from mIcons; any item tap or the close button dismisses it.
     */
    private fun show() {
        val time = System.currentTimeMillis()
        LUtil.e("${System.currentTimeMillis() - time}")
        val dialog = Dialog(this@MainActivity, R.style.dialog)
        dialog.setContentView(
            LayoutInflater.from(this@MainActivity).inflate(R.layout.d_main, null, false),
            ViewGroup.LayoutParams(
                CommonUtil.getWidth(this@MainActivity),
                CommonUtil.getHeight(this@MainActivity)
            )
        )
        dialog.mRecyclerView?.layoutManager = GridLayoutManager(this@MainActivity, 3)
        val adapter = object : CommonAdapter<Map<String, Any>>(
            this@MainActivity, R.layout.item_d_main, mIcons
        ) {
            // The image is set only for a non-null entry, while the title is set even when the
            // entry is null.
            override fun convert(holder: ViewHolder?, t: Map<String, Any>?, position: Int) {
                t?.let {
                    holder?.setImageResource(R.id.image, t.intValue("image"))
                }
                holder?.setText(R.id.text, t?.stringValue("title"))
            }
        }
        adapter.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
                // Dispatch is by title text, not by position, so a title in mIcons that has no
                // matching branch here only dismisses the dialog.
                when (mIcons[position].stringValue("title")) {
                    "华人圈" -> {
                        jump(ChoosePhotoActivity::class.java)
                    }
                    "我要建群" -> {
                        // Clearing isChangeCity marks the city pick as being for a new group;
                        // onActivityResult reads it back when request code 102 returns.
                        SelectCityActivity.isChangeCity = false
                        jump(SelectCityActivity::class.java, 102)
                    }
                    "我要招人" -> {
                        jump(JobHuntingReleaseActivity::class.java)
                    }
                    "我要卖闲置" -> {
                        jump(SecondHandReleaseActivity::class.java)
                    }
                    "同城活动" -> {
                        jump(CityActivitiesReleaseActivity::class.java)
                    }
                    "资讯发布" -> {
                        // NoBarWebActivity takes its URL from a static field, so the field must be
                        // set before the jump.
                        NoBarWebActivity.url = Config.H5_BASE + "v2/components/article-public.html"
                        jump(NoBarWebActivity::class.java)
                    }
                }
                dialog.dismiss()
            }

            override fun onItemLongClick(
                view: View?,
                holder: RecyclerView.ViewHolder?,
                position: Int
            ): Boolean {
                // Returning true consumes long presses so they trigger nothing.
                return true
            }
        })
        dialog.mRecyclerView?.adapter = adapter
        dialog.mRecyclerView?.adapter?.notifyDataSetChanged()
        dialog.findViewById<View>(R.id.mClose)?.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                // The city was picked for a new group, not for switching the current city
                if (!SelectCityActivity.isChangeCity) {
                    // The chosen city comes back in the "data" extra; a missing extra gives an
                    // empty city name.
                    NewGroupActivity.cityName = data?.getStringExtra("data") ?: ""
                    jump(NewGroupActivity::class.java)
                }
            }
        }
    }

    // Send the app to the home screen instead of closing this activity
    override fun onBackPressed() {
        val intent = Intent()
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    private fun initLocation() {
        PermissionUtil.requestEach(
            this, "", "", object : PermissionUtil.OnPermissionListener {

                override fun onFailed(never: Boolean) {
                    this@MainActivity.error("需要您的位置权限")
                }

                override fun onSucceed() {
                    // Each fix overwrites USER.lat and USER.log as strings, persists them, then
                    // uploads them.
                    LocationUtil.getInstance()
                        .setLocationListener(object : LocationUtil.LocationListener {
                            override fun onLocationChage(location: Location) {
                                USER.lat = location.latitude.toString()
                                USER.log = location.longitude.toString()
                                USER.save()
                                uploadUser()
                            }
                        })
                    LocationUtil.getInstance().startLocation(this@MainActivity)
                }

            }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )

    }

    /**
     * Does nothing when logged out; otherwise posts the last saved coordinates as latCode and
     * logCode and ignores the response.
     */
    fun uploadUser() {
        if (isLogin()) {
            val params = HashMap<String, Any>()
            params["latCode"] = USER.lat
            params["logCode"] = USER.log
            Http.post<Any>("v2/userLogin/userstates", false, params) {

            }
        }
    }

    /**
     * Asks the server for the latest Android version. Only when the returned object has update set
     * to true does it build an UpdateAppBean and show the library's update dialog; null data or a
     * false flag show nothing.
     */
    private fun getVersion() {
        val map = HashMap<String, Any>()
        map["appName"] = "android"
        map["appType"] = "1"
        Http.post<JSONObject>("v2/mobileVersion/queryMobileVersion", false, map) {
            LUtil.d(it.data.toString())
            it.data?.apply {
                val ua = UpdateAppBean()
                if (getBoolean("update") == true) {
                    val bundle = Bundle()
                    ua.apply {
                        // Missing fields fall back to false or empty strings. The HTML update log
                        // is flattened to plain text, and "sign" is passed as the expected MD5 of
                        // the download.
                        setUpdate((getBoolean("update") ?: false).toString())
                        setApkFileUrl(getString("apkFileUrl") ?: "")
                        setConstraint(getBoolean("constraints") ?: false)
                        setNewVersion(getString("newVersion") ?: "")
                        setTargetSize(getString("targetSize") ?: "")
                        setUpdateLog(Html.fromHtml(getString("updateLog") ?: "").toString())
                        setNewMd5(getString("sign") ?: "")
                        setTargetPath(DirConfig.HOME_DOWNLOAD)
                        showIgnoreVersion(true)
                        setHttpManager(DefultManager())
                    }
                    // The bean travels in the bundle under the key the update dialog fragment
                    // reads it from.
                    bundle.putSerializable("update_dialog_values", ua)
                    UpdateDialogFragment.newInstance(bundle).apply {
                        isCancelable = true
                        show(this@MainActivity.supportFragmentManager, "tag")
                    }
                }
            }
        }
    }

    /**
     * Shows the fourth tab's badge with the raw notice count when it parses above zero, e.g. "3"
     * displays "3"; a count that parses to zero or less hides the badge with GONE.
     */
    private val hasMessage = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (StringUtil.toInt(USER.noticeMessageCount) > 0) {
                tab4_brage.visibility = View.VISIBLE
                tab4_brage.text = USER.noticeMessageCount
            } else {
                tab4_brage.visibility = View.GONE
            }
        }
    }
    /**
     * The new city arrives in the "data" extra; it updates the first tab's label and is persisted
     * in USER, stored as an empty string when absent.
     */
    private val cityChange = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            tab1_text.text = intent?.getStringExtra("data")
            USER.cityName = intent?.getStringExtra("data") ?: ""
            USER.save()
        }
    }

    override fun onDestroy() {
        // Removes both receivers registered in onCreate so LocalBroadcastManager does not keep
        // delivering to a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hasMessage)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cityChange)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Unread chat messages can only turn the badge on here; they never hide it.
        val unreadMsgCountTotal = EMClient.getInstance().chatManager().unreadMessageCount
        if (unreadMsgCountTotal > 0) {
            tab4_brage.visibility = View.VISIBLE
        }
        if (isLogin()) {
            // After a 5000 ms delay, posts to the userNoLogin endpoint with no parameters and
            // ignores the reply.
            DispatchQueue.main.postDelayed({
                Http.post<Any>("v2/userLogin/userNoLogin", false, HashMap<String, Any>()) {

                }
            }, 5000)
            // Logs into the chat client on every resume while the user is logged in; the outcome
            // is only logged.
            EMClient.getInstance().login(USER.userNo, USER.userNo, object : EMCallBack {
                override fun onSuccess() {
                    LUtil.e("登录成功")
                }

                override fun onProgress(progress: Int, status: String?) {
                    LUtil.e(status ?: "")
                }

                override fun onError(code: Int, error: String?) {
                    LUtil.e("登录失败${error ?: ""}")
                }
            })
            // For a logged-in user this check runs after the unread-chat check above and sets the
            // badge's final visibility and text from the notice count.
            if (StringUtil.toInt(USER.noticeMessageCount) > 0) {
                tab4_brage.visibility = View.VISIBLE
                tab4_brage.text = USER.noticeMessageCount
            } else {
                tab4_brage.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Fetches the current marketing pop-up and shows it at most once per popNo. The id is saved to
     * the "marketing" preferences before the dialog appears, so a later reply with the same popNo
     * returns early. For example, a first reply with popNo "A" saves "A" and shows the dialog, and
     * the next reply carrying "A" stops at the comparison.
     */
    fun queryMarketingPop() {
        val map = hashMapOf("" to "")
        Http.post<Any>("v2/marketingPopSet/queryMarketingPop", false, map) {
            (it.data as? JSONObject)?.let {
                val popNo = it.stringValue("popNo")
                val sharedPreferences = getSharedPreferences("marketing", Context.MODE_PRIVATE)
                // Each pop-up is shown only once
                if (sharedPreferences.getSecurityString("popNo", "") == popNo) {
                    return@post
                }
                sharedPreferences.edit().putString("popNo", popNo).apply()
                val dialog = Dialog(this@MainActivity, R.style.dialog)
                dialog.setContentView(R.layout.d_marketing)
                val imageView = dialog.findViewById<ImageView>(R.id.mess)
                val str = it.stringValue("popPhoto")
                imageView.setImageUrl(str)
                dialog.findViewById<View>(R.id.mClose).setOnClickListener {
                    dialog.dismiss()
                }
                // Tapping the image opens popUrl in the web screen without dismissing the dialog.
                imageView.setOnClickListener { _ ->
                    sharedPreferences.edit().putString("popNo", popNo).apply()
                    NoBarWebActivity.url = it.stringValue("popUrl")
                    jump(NoBarWebActivity::class.java)
                }
                // Touches outside the dialog do not close it; the close button dismisses it.
                dialog.setCanceledOnTouchOutside(false)
                dialog.setOnDismissListener {
                    sharedPreferences.edit().putString("popNo", popNo).apply()
                }
                dialog.show()
            }
        }
    }

    /**
     * For indices 0, 1, 3 and 4 it resets all tabs with clean(), marks the chosen tab's icon and
     * bold black text, and switches the pager without animation. Index 2 instead opens the
     * shortcut dialog and only bolds tab 3's text, without calling clean() or changing the page.
     */
    private fun setCurrentItem(item: Int) {
        when (item) {
            0 -> {
                clean()
                tab1_img.setImageResource(R.mipmap.tab1_click)
                tab1_text.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                // getColor(int, Theme) exists from API 23 (M) onward; older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tab1_text.setTextColor(resources.getColor(R.color.black, theme))
                } else {
                    tab1_text.setTextColor(resources.getColor(R.color.black))
                }
                viewPager.setCurrentItem(0, false)
            }
            1 -> {
                clean()
                tab2_img.setImageResource(R.mipmap.tab2_click)
                tab2_text.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tab2_text.setTextColor(resources.getColor(R.color.black, theme))
                } else {
                    tab2_text.setTextColor(resources.getColor(R.color.black))
                }
                viewPager.setCurrentItem(1, false)
            }
            2 -> {
                show()
                tab3_text.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            }
            3 -> {
                // Logged-out users go to login and the method returns before clean(), so the
                // highlight and the page stay on the previous tab.
                if (!isLogin()) {
                    TUtil.info(this, "请登录", 2)
                    jump(LoginActivity::class.java)
                    return
                }
                clean()
                tab4_img.setImageResource(R.mipmap.tab3_click)
                tab4_text.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tab4_text.setTextColor(resources.getColor(R.color.black, theme))
                } else {
                    tab4_text.setTextColor(resources.getColor(R.color.black))
                }
                viewPager.setCurrentItem(3, false)
            }
            4 -> {
                if (!isLogin()) {
                    TUtil.info(this, "请登录", 2)
                    jump(LoginActivity::class.java)
                    return
                }
                clean()
                tab5_img.setImageResource(R.mipmap.tab4_click)
                tab5_text.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tab5_text.setTextColor(resources.getColor(R.color.black, theme))
                } else {
                    tab5_text.setTextColor(resources.getColor(R.color.black))
                }
                viewPager.setCurrentItem(4, false)
            }
        }
    }

    /**
     * Resets every tab to its plain icon, normal weight and the main_nomal color; tab 3 has only
     * text to reset.
     */
    private fun clean() {
        tab1_img.setImageResource(R.mipmap.tab1)
        tab1_text.setTextColor(resources.getColor(R.color.main_nomal))
        tab1_text.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        tab2_img.setImageResource(R.mipmap.tab2)
        tab2_text.setTextColor(resources.getColor(R.color.main_nomal))
        tab2_text.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        tab3_text.setTextColor(resources.getColor(R.color.main_nomal))
        tab3_text.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        tab4_img.setImageResource(R.mipmap.tab3)
        tab4_text.setTextColor(resources.getColor(R.color.main_nomal))
        tab4_text.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        tab5_img.setImageResource(R.mipmap.tab4)
        tab5_text.setTextColor(resources.getColor(R.color.main_nomal))
        tab5_text.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
    }
}
