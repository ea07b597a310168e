/*
 * Shows a paged, searchable list of friends who can be invited into the group held in groupNo, and
 * sends the chosen ones an invitation. CLScoller loads pages into the shared datas list, asking
 * this activity for request parameters and reporting each finished load back to it. The adapter
 * renders that same list. Each row's "selecte" flag holds the selection. Taps flip the flag,
 * check() shows or hides the invite button, and confirming posts every selected userNo.
 */
package net.calneto.wkapp.activity.chat

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.Button
import android.widget.ImageView

import com.jcodecraeer.xrecyclerview.XRecyclerView

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.extend.booleanValue
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.http.Http

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.utils.AlertUtil
import top.valravia.library.utils.StringUtil

class InvitingGroupActivity : AppActivity(),MultiItemTypeAdapter.OnItemClickListener,
        CLScoller.CLScollerDelegate {

    companion object {
        /**
         * Static, so every instance shares it; it must be set before this screen loads, since both
         * the page query and the invite request read it.
         */
        var groupNo = ""
    }

    /**
     * The same list instance is handed to both the adapter and CLScoller, so rows that CLScoller
     * loads appear in the adapter without copying.
     */
    private val datas = ArrayList<MutableMap<String,Any>>()
    private var adapter: CommonAdapter<MutableMap<String,Any>>?=null
    private var clScoller: CLScoller?=null

    /**
     * When a load returns zero rows, shows a notice after the base handling.
     */
    override fun loadFnish(its: List<Map<String, Any>>) {
        super.loadFnish(its)
        if(its.count() == 0){
            info("没有相关好友")
        }
    }

    /**
     * Built for each page request, reading the search box at call time, so a reload always uses
     * the current text (an empty string when the box is cleared).
     */
    override fun generateParameter(): HashMap<String, Any> {
        val params = HashMap<String,Any>()
        params["groupNo"] = groupNo
        val searchView = findViewById<SearchView>(R.id.searchView)
        params["content"] = searchView.query.toString()
        return params
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_inviting_group)
        // Tapping anywhere on the search view opens it, via its private onSearchClicked()
        findViewById<SearchView>(R.id.searchView).setOnClickListener {
            val method = findViewById<SearchView>(R.id.searchView)
                    .javaClass.getDeclaredMethod("onSearchClicked")
            method.isAccessible = true
            method.invoke(findViewById<SearchView>(R.id.searchView))
        }
        findViewById<ImageView>(R.id.ibBack).setOnClickListener {
            finish()
        }
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting runs a fresh load that picks up the query through
                // generateParameter().
                clScoller?.reloadDatas()
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Only a cleared box triggers a reload, restoring the unfiltered list; ordinary
                // typing sends no request until submit.
                if(StringUtil.isEmpty(newText)){
                    clScoller?.reloadDatas()
                }
                return true
            }
        })
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<XRecyclerView>(R.id.xRecyclerView).layoutManager = layoutManager
        adapter = object : CommonAdapter<MutableMap<String, Any>>(
        this,R.layout.item_inviting_group,datas) {
            override fun convert(holder: ViewHolder?, t: MutableMap<String, Any>?, position: Int) {
                holder?.setImageUrl(R.id.iv_icon, StringUtil.toString(t?.get("userHead")))
                holder?.setText(R.id.tv_name,StringUtil.toString(t?.get("nickName")))
                val selecte = StringUtil.toBoolean(t?.get("selecte"))
                holder?.setChecked(R.id.checkBox,selecte)
            }
        }
        findViewById<XRecyclerView>(R.id.xRecyclerView).adapter = adapter
        adapter?.setOnItemClickListener(this)
        clScoller = CLScoller(
                mRecyclerView = findViewById(R.id.xRecyclerView),
                url = "v2/friendGroupUser/pageQueryInviteGroupUser",
                datas = datas
        )
        // The delegate is assigned before the first reloadDatas() so that load already uses this
        // activity's parameters and callbacks.
        clScoller?.delegate = this
        clScoller?.reloadDatas()
        findViewById<Button>(R.id.rightBtn).setOnClickListener {
            AlertUtil.confirm("警告","是否邀请加入群？", View.OnClickListener {
                // Selection is read when the user confirms. With rows A and B selected, userNos
                // becomes [{userNo: A}, {userNo: B}].
                val selectes = getSelectes()
                val users = ArrayList<HashMap<String,Any>>()
                for (selecte in selectes){
                    val user = HashMap<String,Any>()
                    user["userNo"] = selecte
                    users.add(user)
                }
                val params = HashMap<String,Any>()
                params["groupNo"] = groupNo
                params["userNos"] = users
                Http.post<Any>("v2/friendGroupUser/inviteJoin",true,
                        param = params){
                    AlertUtil.alert("邀请成功","请耐心等待用户确认","OK，我知道了！"
                            , View.OnClickListener {
                        // After the success alert is dismissed, the list is reloaded and the
                        // button state is re-evaluated.
                        clScoller?.reloadDatas()
                        check()
                    })
                }
            })
        }
    }

    /**
     * Returns the userNo of each row whose "selecte" flag is true, in list order, or an empty list
     * when nothing is selected.
     */
    fun getSelectes():ArrayList<String>{
        val selectes = ArrayList<String>()
        for (data in datas){
            if(data.booleanValue("selecte")){
                selectes.add(data.stringValue("userNo"))
            }
        }
        return selectes
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // XRecyclerView counts its refresh header as position 0
        val data = datas[position - 1].toMutableMap()
        // The row is copied, flipped and stored back instead of being edited in place. Tapping
        // position 3 toggles datas[2], while the adapter is notified at the unshifted position 3.
        data["selecte"] = !datas[position - 1].booleanValue("selecte")
        datas[position - 1] = data
        adapter?.notifyItemChanged(position)
        check()
    }

    /**
     * The invite button is both hidden and disabled when nothing is selected, and it reappears
     * once at least one row is flagged.
     */
    fun check(){
        if(getSelectes().isEmpty()){
            findViewById<Button>(R.id.rightBtn).visibility = View.INVISIBLE
            findViewById<Button>(R.id.rightBtn).isEnabled = false
        } else {
            findViewById<Button>(R.id.rightBtn).visibility = View.VISIBLE
            findViewById<Button>(R.id.rightBtn).isEnabled = true
        }
    }

    /**
     * Returning true consumes long presses, so they do nothing.
     */
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true
    }
}
