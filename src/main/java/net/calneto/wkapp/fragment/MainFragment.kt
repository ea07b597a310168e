/*
 * Home screen fragment that shows a two-column staggered feed in an XRecyclerView under a header
 * view, which holds three more lists: navigation icons, city people and hot groups. CLScoller
 * loads the homepage endpoint into the feed list. It takes its request parameters from
 * generateParameter and hands each result to loadFnishParameter, which fills the header lists only
 * while they are empty. A city-change broadcast clears all four lists and reloads, so the header
 * is refilled from the new city's response. Most navigation sets static fields on the target
 * activity before calling jump. Several entries first send a logged-out user to LoginActivity.
 */
package net.calneto.wkapp.fragment

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.jcodecraeer.xrecyclerview.XRecyclerView

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.chat.GroupInfoActivity
import net.calneto.wkapp.activity.chat.HotGroupActivity
import net.calneto.wkapp.activity.login.LoginActivity
import net.calneto.wkapp.activity.main.CityPeopleDetailsActivity
import net.calneto.wkapp.activity.main.CityPeopleListActivity
import net.calneto.wkapp.activity.main.JobHuntingListActivity
import net.calneto.wkapp.activity.main.OverseasEntrepreneurshipActivity
import net.calneto.wkapp.activity.main.SelectCityActivity
import net.calneto.wkapp.activity.main.TemplateListActivity
import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.common.USER
import net.calneto.wkapp.common.isLogin
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.config.Constant
import net.calneto.wkapp.extend.intValue
import net.calneto.wkapp.extend.getParentView
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.extend.subViews
import net.calneto.wkapp.webview.NoBarWebActivity

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.base.BaseFragment
import top.valravia.library.utils.CommonUtil
import top.valravia.library.utils.LocationUtil
import top.valravia.library.utils.PermissionUtil

/**
 * Acts as the CLScoller delegate that supplies parameters and receives results. It also handles
 * feed item clicks.
 */
class MainFragment : BaseFragment(),
    CLScoller.CLScollerDelegate,
    MultiItemTypeAdapter.OnItemClickListener {

    /**
     * Adapter for the staggered feed, bound to datas.
     */
    private var adapter: CommonAdapter<Map<String, Any?>>? = null
    /**
     * Created in onViewCreated. The location listener and the city-change receiver use it to
     * trigger reloads.
     */
    var clScoller: CLScoller? = null
    /**
     * The feed list handed to CLScoller and bound to the feed adapter. onItemClick indexes it with
     * the header offset removed.
     */
    private var datas = ArrayList<Map<String, Any?>>()

    private lateinit var headerView: View

    private lateinit var mIcons: RecyclerView
    private lateinit var mLine: View
    private var mIconsAdapter: CommonAdapter<Map<String, Any?>>? = null
    /**
     * Backing list for the icon grid. loadFnishParameter fills it only while it is empty, so it
     * keeps the first response's navigation until a city change clears it.
     */
    private var mIconsDatas = ArrayList<Map<String, Any?>>()
    private lateinit var mCityPeopleLayout: LinearLayout
    private lateinit var mCityPeople: RecyclerView
    private var mCityPeopleAdapter: CommonAdapter<Map<String, Any?>>? = null
    /**
     * City-people list. It follows the same fill-once rule as mIconsDatas.
     */
    private var mCityPeopleDatas = ArrayList<Map<String, Any?>>()
    private lateinit var mHotGroupLayout: LinearLayout
    private lateinit var mHotGroup: RecyclerView
    private lateinit var moreGroup: View
    private var mHotGroupAdapter: CommonAdapter<Map<String, Any?>>? = null
    /**
     * Hot-group list. It follows the same fill-once rule as mIconsDatas.
     */
    private var mHotGroupDatas = ArrayList<Map<String, Any?>>()

    override fun getLayoutID(): Int = R.layout.f_main

    // Applies a newly selected city and reloads every list
    private val cityChage = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing "data" extra shows an empty label and stores "" as the city name.
            val cityName = intent?.getStringExtra("data")
            this@MainFragment.view!!.findViewById<TextView>(R.id.cityName).text = cityName
            USER.cityName = cityName ?: ""
            USER.save()
            // loadFnishParameter refills a header list only when it is empty. Without these
            // clears, the old city's icons, people and groups would stay after the reload.
            mIconsDatas.clear()
            mHotGroupDatas.clear();
            mCityPeopleDatas.clear();
            this@MainFragment.datas.clear()
            // The reload picks up the new USER.cityName through generateParameter.
            clScoller?.reloadDatas()
        }
    }

    /**
     * This pairs with the registration in onViewCreated, so the receiver lives as long as the
     * view.
     */
    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cityChage)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The label is read from USER on every resume, so it shows whatever city is stored when
        // the screen returns.
        view!!.findViewById<TextView>(R.id.cityName).text = USER.cityName
        // Hides the first child of mRight on every resume. first() throws if mRight has no
        // children.
        view!!.findViewById<RelativeLayout>(R.id.mRight).subViews.first().visibility = View.GONE
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The click target is the label's parent view, so the whole city area opens the picker.
        this.view!!.findViewById<TextView>(R.id.cityName).getParentView().setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // isChangeCity is a static flag on the target activity and must be set before the
                // jump so that screen sees it.
                SelectCityActivity.isChangeCity = true
                jump(SelectCityActivity::class.java)
            }
        })
        // mRight opens the server-address dialog from EnvClickListener.
        this.view!!.findViewById<RelativeLayout>(R.id.mRight).setOnClickListener(EnvClickListener(this))
        // Uses an in-process local broadcast, which only this app's senders can reach.
        // onDestroyView unregisters it, so onReceive never runs without a view.
        LocalBroadcastManager.getInstance(this@MainFragment.context)
            .registerReceiver(this@MainFragment.cityChage, IntentFilter(Constant.cityChage))
        val staggeredGridLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        this.view!!.findViewById<XRecyclerView>(R.id.xRecyclerView).layoutManager = staggeredGridLayoutManager
        adapter = object : CommonAdapter<Map<String, Any?>>(context, R.layout.item_main, datas) {
            override fun convert(holder: ViewHolder?, data: Map<String, Any?>?, position: Int) {
                // A null or failed userHead falls back to the default avatar mipmap.
                holder?.setImageUrl(R.id.img, data?.let { it.stringValue("userHead") }, R.mipmap.userheader)
                holder?.setText(R.id.name, data?.let { it.stringValue("userName") })
                // Shows 0 when the item or its likeNum is null.
                holder?.setText(R.id.likes, (data?.let { it.intValue("likeNum") } ?: 0).toString())
                holder?.setText(R.id.distance, data?.let { it.stringValue("distance") })
                var layoutParams: ViewGroup.LayoutParams? = holder?.getView<ImageView>(R.id.userLogo)?.layoutParams
                // When the view has no layout params yet, a 10x10 placeholder is created and then
                // overwritten by the computed height and width below.
                if (layoutParams == null) {
                    layoutParams = RelativeLayout.LayoutParams(10, 10)
                }
                // position counts the refresh header and the header view
                layoutParams.height = CommonUtil.dip2px(heights.get((position - 2) % heights.size));
                // Half of the screen width minus 20. For example, a width of 1080 gives a cell
                // width of 530.
                layoutParams.width = (CommonUtil.getWidth(this@MainFragment.context) - 20) / 2
                holder?.getView<ImageView>(R.id.userLogo)?.layoutParams = layoutParams
                // Glide loads circleImg at exactly the computed cell size, so the image matches
                // the slot sized above.
                Glide.with(this@MainFragment.context).load(data?.let { it.stringValue("circleImg") })
                    .override(layoutParams.width, layoutParams.height)
                    .into(holder?.getView<ImageView>(R.id.userLogo)!!)
            }
        }
        // The header is inflated without a parent, so the root layout_* attributes in h_main are
        // not applied.
        headerView = LayoutInflater.from(context).inflate(R.layout.h_main, null)
        // initHeaderView must run before initAtapter. initAtapter assigns adapters to mIcons,
        // mCityPeople and mHotGroup, which are lateinit and set only in initHeaderView; the
        // reverse order would throw.
        initHeaderView(headerView)
        initAtapter()
        // The header is added before the adapter is set. This header and the refresh header are
        // why feed positions are offset by 2.
        this.view!!.findViewById<XRecyclerView>(R.id.xRecyclerView).addHeaderView(headerView);
        this.view!!.findViewById<XRecyclerView>(R.id.xRecyclerView).adapter = adapter
        adapter?.setOnItemClickListener(this)
        // CLScoller gets the same datas list the feed adapter displays, plus the homepage endpoint
        // path.
        clScoller = CLScoller(this.view!!.findViewById(R.id.xRecyclerView), "v2/uiControl/homepage", this.datas)
        clScoller?.delegate = this
        // This first load also supplies the header lists through loadFnishParameter.
        clScoller?.reloadDatas()
    }

    private fun initLocation() {
        PermissionUtil.requestEach(activity, "", "",
            object : PermissionUtil.OnPermissionListener {
                override fun onFailed(never: Boolean) {
                    error("需要您的位置权限")
                }

                override fun onSucceed() {
                    val locationUtil: LocationUtil = LocationUtil.getInstance()
                    locationUtil.setLocationListener(object : LocationUtil.LocationListener {
                        override fun onLocationChage(location: Location) {
                            USER.lat = location.latitude.toString()
                            USER.log = location.longitude.toString()
                            USER.save()
                            clScoller?.reloadDatas()
                        }
                    })
                    locationUtil.startLocation(activity)
                }

            }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    private fun initAtapter() {
        // The icon grid shows icon_path with a default mipmap fallback, labelled with ui_name.
        mIconsAdapter = object : CommonAdapter<Map<String, Any?>>(
            context,
            R.layout.item_main_icons,
            mIconsDatas
        ) {
            override fun convert(
                holder: ViewHolder?,
                data: Map<String, Any?>?,
                position: Int
            ) {
                holder?.setImageUrl(
                    R.id.img,
                    data?.let { it.stringValue("icon_path") },
                    R.mipmap.userheader
                )
                holder?.setText(
                    R.id.name,
                    data?.let { it.stringValue("ui_name") })
            }
        }
        mIconsAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemLongClick(
                view: View?,
                holder: RecyclerView.ViewHolder?,
                position: Int
            ): Boolean {
                // Returning true consumes long presses, so they do nothing.
                return true
            }

            override fun onItemClick(
                view: View?,
                holder: RecyclerView.ViewHolder?,
                position: Int
            ) {
                val data = mIconsDatas[position]
                // Names that handleOnItemClick recognises open native screens. Any other icon
                // opens its jump_path in the web screen.
                if (handleOnItemClick(data)) return
                val jump_path = mIconsDatas[position].stringValue("jump_path")
                // NoBarWebActivity reads its URL from this static field, so the field must be set
                // before the jump.
                NoBarWebActivity.url = jump_path
                jump(NoBarWebActivity::class.java)
            }
        })
        mIcons.adapter = mIconsAdapter;
        mCityPeopleAdapter =
            object : CommonAdapter<Map<String, Any?>>(
                context,
                R.layout.item_main_city_people,
                mCityPeopleDatas
            ) {
                override fun convert(
                    holder: ViewHolder?,
                    data: Map<String, Any?>?,
                    position: Int
                ) {
                    holder?.setText(
                        R.id.name,
                        data?.let { it.stringValue("cattle_people_name") })
                    holder?.setText(
                        R.id.company,
                        data?.let { it.stringValue("cattle_people_work") })
                    holder?.setImageUrl(R.id.img,
                        data?.let { it.stringValue("cattle_people_photo") })
                    // Only the last city-people item shows rightView. This compares the adapter
                    // position with the list size, so the list must not change between binds.
                    if (position == mCityPeopleDatas.size - 1) {
                        holder?.setVisible(R.id.rightView, true)
                    } else {
                        holder?.setVisible(R.id.rightView, false)
                    }
                }
            }
        mCityPeopleAdapter?.setOnItemClickListener(object :
            MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemLongClick(
                view: View?,
                holder: RecyclerView.ViewHolder?,
                position: Int
            ): Boolean {
                return true
            }

            override fun onItemClick(
                view: View?,
                holder: RecyclerView.ViewHolder?,
                position: Int
            ) {
                // Logged-out users are sent to LoginActivity instead of the details screen.
                if (!isLogin()) {
                    info("请登录")
                    jump(LoginActivity::class.java)
                    return
                }
                val map = mCityPeopleDatas[position]
                // CityPeopleDetailsActivity receives the user_no value through its static id
                // field.
                CityPeopleDetailsActivity.id = map.stringValue("user_no")
                jump(CityPeopleDetailsActivity::class.java)
            }

        })
        mCityPeople.adapter = mCityPeopleAdapter;
        mHotGroupAdapter = object : CommonAdapter<Map<String, Any?>>(
            context,
            R.layout.item_main_hot_group,
            mHotGroupDatas
        ) {
            override fun convert(
                holder: ViewHolder?,
                data: Map<String, Any?>?,
                position: Int
            ) {
                // Group avatars fall back to the default mipmap when group_head is missing.
                holder?.setImageUrl(R.id.img,
                    data?.let { it.stringValue("group_head") },
                    R.mipmap.userheader)
                holder?.setText(R.id.name,
                    data?.let { it.stringValue("group_name") })
            }

        }
        mHotGroupAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemLongClick(
                view: View?,
                holder: RecyclerView.ViewHolder?,
                position: Int
            ): Boolean {
                return true
            }

            override fun onItemClick(
                view: View?,
                holder: RecyclerView.ViewHolder?,
                position: Int
            ) {
                if (!isLogin()) {
                    info("请登录")
                    jump(LoginActivity::class.java)
                    return
                }
                val map = mHotGroupDatas.get(position)
                // GroupInfoActivity receives the group_no value through its static id field.
                GroupInfoActivity.id = map.stringValue("group_no")
                jump(GroupInfoActivity::class.java)
            }

        });
        mHotGroup.adapter = mHotGroupAdapter
    }


    // Opens the native screen for a known navigation entry; false when none matches
    private fun handleOnItemClick(data: Map<String, Any?>): Boolean {
        // Matching uses the exact ui_name text from the response. If the server changes a label,
        // that icon falls through to the web jump_path instead.
        val value = data.stringValue("ui_name")
        when (value) {
            "培训学习" -> {
                // The TemplateListActivity branches differ only in endpoint. Each sets urlString,
                // search=false and titleString to the tapped name before jumping, because the
                // activity reads these static fields.
                TemplateListActivity.urlString =
                    "v2/merchants/pageQueryLanguageTrainingMerchants";
                TemplateListActivity.search = false;
                TemplateListActivity.titleString = value
                jump(TemplateListActivity::class.java)
            }
            "留学移民" -> {
                TemplateListActivity.urlString =
                    "v2/merchants/pageQueryStudyingAbroadMerchants";
                TemplateListActivity.search = false
                TemplateListActivity.titleString = value
                jump(TemplateListActivity::class.java)
            }
            "机票旅行" -> {
                TemplateListActivity.urlString =
                    "v2/merchants/pageQueryTravelTicketMerchants";
                TemplateListActivity.search = false;
                TemplateListActivity.titleString = value
                jump(TemplateListActivity::class.java)
            }
            "搬家物流" -> {
                TemplateListActivity.urlString =
                    "v2/merchants/pageQueryMoveTheLogisticsMerchants";
                TemplateListActivity.search = false;
                TemplateListActivity.titleString = value
                jump(TemplateListActivity::class.java)
            }
            "海外创业" -> {
                // Opens the entrepreneurship list in non-search mode.
                OverseasEntrepreneurshipActivity.isSearch = false
                jump(OverseasEntrepreneurshipActivity::class.java)
            }
            "法律税务" -> {
                TemplateListActivity.urlString =
                    "v2/merchants/pageQueryFinancialLoansMerchants";
                TemplateListActivity.search = false;
                TemplateListActivity.titleString = value
                jump(TemplateListActivity::class.java)
            }
            "招聘求职" -> {
                // Opens the job list in non-search mode.
                JobHuntingListActivity.isSearch = false;
                jump(JobHuntingListActivity::class.java)
            }
            "二手交易" -> {
                // This entry ignores jump_path and always opens the used-goods page under
                // Config.H5_BASE.
                NoBarWebActivity.url = Config.H5_BASE + "v2/components/usedList.html"
                jump(NoBarWebActivity::class.java)
            }
            else -> return false;
        }
        // Every matched branch has already jumped. Returning true stops the caller's web fallback.
        return true;
    }

    private fun initHeaderView(headerView: View) {
        mIcons = headerView.findViewById(R.id.mIcons)
        // Navigation icons are laid out five per row.
        mIcons.layoutManager = GridLayoutManager(context, 5)
        mLine = headerView.findViewById(R.id.mLine)
        mCityPeopleLayout = headerView.findViewById(R.id.mCityPeopleLayout)
        mCityPeople = headerView.findViewById(R.id.mCityPeople)
        // City people and hot groups scroll horizontally in a single row.
        mCityPeople.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mHotGroupLayout = headerView.findViewById(R.id.mHotGroupLayout)
        mHotGroup = headerView.findViewById(R.id.mHotGroup)
        mHotGroup.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        moreGroup = headerView.findViewById(R.id.moreGroup)
        moreGroup.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!isLogin()) {
                    info("请登录")
                    jump(LoginActivity::class.java)
                    return
                }
                // The full group list opens in non-search mode, and only for logged-in users.
                HotGroupActivity.isSearch = false
                jump(HotGroupActivity::class.java)
            }
        })
        headerView.findViewById<View>(R.id.moreCityPeople)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (!isLogin()) {
                        info("请登录")
                        jump(LoginActivity::class.java)
                        return
                    }
                    // The full city-people list opens in non-search mode, and only for logged-in
                    // users.
                    CityPeopleListActivity.isSearch = false;
                    jump(CityPeopleListActivity::class.java)
                }
            })
    }


    /**
     * CLScoller sends these values on each load. Each reload therefore uses whatever location and
     * city USER holds at that moment, including values just set by a location update or a city
     * change.
     */
    override fun generateParameter(): HashMap<String, Any> {
        val parameter: HashMap<String, Any> = HashMap()
        parameter.put("lat", USER.lat)
        parameter.put("log", USER.log)
        parameter.put("cityName", USER.cityName)
        return parameter
    }

    /**
     * Runs after each load. The header lists are filled only when empty, so a later response, such
     * as another page, does not append duplicates. For example, if the first response has 3 hot
     * groups, later hotGroup data is ignored until a city change clears the list.
     */
    override fun loadFnishParameter(json: ResultBean<MutableList<Map<String, Any>>>) {
        super.loadFnishParameter(json)
        // The safe calls cover a response whose navigation, cityCattlePeople or hotGroup field is
        // absent.
        if (mIconsDatas.isEmpty()) {
            json?.navigation?.let { mIconsDatas.addAll(it) }
        }
        // Each header section is hidden when its list is empty, so a response with no icons
        // removes the grid instead of leaving blank space.
        if (mIconsDatas.size > 0) {
            mIcons.visibility = View.VISIBLE
        } else {
            mIcons.visibility = View.GONE
        }
        mIconsAdapter?.notifyDataSetChanged()
        if (mCityPeopleDatas.isEmpty()) {
            json?.cityCattlePeople?.let { mCityPeopleDatas.addAll(it) }
        }
        if (mCityPeopleDatas.size > 0) {
            mCityPeopleLayout.visibility = View.VISIBLE
        } else {
            mCityPeopleLayout.visibility = View.GONE
        }
        mCityPeopleAdapter?.notifyDataSetChanged()
        if (mHotGroupDatas.isEmpty()) {
            json?.hotGroup?.let { mHotGroupDatas.addAll(it) }
        }
        if (mHotGroupDatas.size > 0) {
            mHotGroupLayout.visibility = View.VISIBLE
        } else {
            mHotGroupLayout.visibility = View.GONE
        }
        mHotGroupAdapter?.notifyDataSetChanged()
    }

    override fun onItemLongClick(
        view: View?,
        holder: RecyclerView.ViewHolder?,
        position: Int
    ): Boolean {
        // Feed long presses are consumed and ignored.
        return true
    }


    /**
     * Cycled dp heights for feed images. With 5 entries, the height pattern repeats every 5 items.
     */
    private var heights = arrayListOf(150, 200, 200, 200, 250)

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        if (!isLogin()) {
            info("请登录")
            jump(LoginActivity::class.java)
            return
        }
        // Subtracting 2 removes the refresh header and the header view from the adapter position.
        // For example, position 2 opens datas[0].
        val map = datas[position - 2]
        val circleNo = map.stringValue("circleNo");
        NoBarWebActivity.url = Config.H5_BASE + "v2/components/circle.html"
        // The circle page receives circleNo through NoBarWebActivity's static parameter map, which
        // is set before the jump along with the URL.
        NoBarWebActivity.parameter = hashMapOf<String, Any>("circleNo" to circleNo)
        jump(NoBarWebActivity::class.java)
    }

}
