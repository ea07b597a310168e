/*
 * Shows a vertically scrolling, paged list of groups from the pageSearchGroup endpoint, either as
 * a browse list or as a search screen, depending on the companion flag isSearch read in onCreate.
 * CLScoller fills the shared datas list that the adapter renders, and it calls back into
 * generateParameter, which turns the search text into the keyWord parameter. Each row shows group
 * details and, unless isokJoin is true, a join button that either opens FriendVerificationActivity
 * or posts an applyJoin request after a confirm dialog. Tapping a row opens GroupInfoActivity for
 * that group number.
 */
package net.calneto.wkapp.activity.chat

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import com.alibaba.fastjson.JSONObject
import kotlinx.android.synthetic.main.a_hot_group.*
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.extend.booleanValue
import net.calneto.wkapp.extend.jumpActivity
import net.calneto.wkapp.extend.getParentView
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.extend.subViews
import net.calneto.wkapp.http.Http
import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.utils.AlertUtil
import top.valravia.library.utils.StringUtil

class HotGroupActivity : AppActivity(), MultiItemTypeAdapter.OnItemClickListener, CLScoller.CLScollerDelegate {
    companion object {
        // When true the screen opens in search mode instead of the hot group list
        var isSearch = false
    }

    private var adapter: CommonAdapter<Map<String, Any>>? = null
    /**
     * The adapter and clScoller both hold this same list instance, so it must be changed in place
     * and never reassigned, or the view would stop seeing loaded pages.
     */
    private var datas = ArrayList<Map<String, Any>>()
    var clScoller: CLScoller? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_hot_group)
        // The flag is read only here, so setting it later does not change a screen that is already
        // open.
        if (isSearch) {
            titleText.text = "搜索"
            mRight.subViews.first().visibility = View.GONE
            searchView.getParentView().visibility = View.VISIBLE
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Submitting restarts loading, and generateParameter supplies the submitted
                    // text as keyWord.
                    clScoller?.reloadDatas()
                    return true
                }

                // Returning false leaves typing to SearchView's default handling, so only a submit
                // triggers a request.
                override fun onQueryTextChange(newText: String?): Boolean = false
            })
        } else {
            titleText.text = "热门群"
            mRight.subViews.first().visibility = View.VISIBLE
            searchView.getParentView().visibility = View.GONE
            mRight.setOnClickListener {
                // The flag is set before the second instance starts, because that instance reads
                // it in its own onCreate.
                isSearch = true
                jumpActivity(HotGroupActivity::class.java)
            }
        }
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        xRecyclerView.layoutManager = linearLayoutManager
        adapter = object : CommonAdapter<Map<String, Any>>(this, R.layout.item_hot_group, datas) {
            override fun convert(holder: ViewHolder?, t: Map<String, Any>?, position: Int) {
                holder?.setText(R.id.groupNo, t?.stringValue("groupNode"))
                val groupHead = StringUtil.toString(t?.get("groupHead"))
                holder?.setImageUrl(R.id.groupHead, groupHead, R.mipmap.userheader)
                holder?.setText(R.id.groupName, StringUtil.toString(t?.get("groupName")))
                // For example, a personCount of 12 renders as 12 followed by the unit suffix.
                holder?.setText(R.id.groupCount, StringUtil.toIntString(t?.get("personCount")) + "人")
                if (t?.booleanValue("isokJoin") == true) {
                    holder?.setVisible(R.id.mRight, false)
                } else {
                    // Visibility and the click listener are set again on every bind, because
                    // recycled holders keep the state of an earlier row.
                    holder?.setVisible(R.id.mRight, true)
                    holder?.setOnClickListener(R.id.mRight, View.OnClickListener {
                        if (t?.booleanValue("joinMark") == true) {
                            // The group number is handed over through a static field, so it must
                            // be set before the jump.
                            FriendVerificationActivity.groupNo = t?.stringValue("groupNo") ?: ""
                            jump(FriendVerificationActivity::class.java)
                        } else {
                            AlertUtil.confirm("温馨提示", "是否申请加入该群?", "取消", "确定", null, View.OnClickListener {
                                val map = HashMap<String, Any>()
                                map["groupNo"] = t?.stringValue("groupNo") ?: ""
                                // This path gathers no verification text, so an empty verifyInfo
                                // is sent.
                                map["verifyInfo"] = ""
                                // The success callback only shows an alert and leaves datas
                                // unchanged, so the row keeps its join button until the next
                                // reload.
                                Http.post<JSONObject>("v2/friendGroupUser/applyJoin", true, map, {
                                    AlertUtil.alert("邀请成功", "请耐心等待用户确认", "OK，我知道了！", View.OnClickListener {

                                    })
                                })
                            })
                        }
                    })
                }
            }
        }
        xRecyclerView.adapter = adapter
        adapter?.setOnItemClickListener(this)
        clScoller = CLScoller(xRecyclerView, "v2/friendGroup/pageSearchGroup", datas)
        // The delegate is attached before the first reloadDatas call, so that call can already
        // reach generateParameter.
        clScoller?.delegate = this
        clScoller?.reloadDatas()
    }

    /**
     * In browse mode the hidden searchView's current query is still sent unchanged.
     */
    override fun generateParameter(): HashMap<String, Any> = hashMapOf("keyWord" to searchView.query.toString())

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // Adapter positions are shifted by one for the list's header
        val map = datas[position - 1]
        GroupInfoActivity.id = map.stringValue("groupNo")
        jump(GroupInfoActivity::class.java)
    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        // Returning true consumes the long press without doing anything.
        return true
    }
}
