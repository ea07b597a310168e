/*
 * Lists the members of the group in the companion's groupNo so the user can tick some and remove
 * them. CLScoller pages rows from the group-user query into datas, which is the same list the
 * adapter draws from. Its request parameters are the group number and the search text. Each row
 * map carries a "selecte" flag. Tapping a row toggles that flag, and check() shows the right
 * button only while at least one row is ticked. Confirming the delete posts the ticked userNos,
 * then reloads the list and re-runs check().
 */
package net.calneto.wkapp.activity.chat

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View

import kotlinx.android.synthetic.main.a_delete_member.*

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.bean.ResultBean
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.extend.booleanValue
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.http.Http

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.utils.AlertUtil
import top.valravia.library.utils.StringUtil

class DeleteMemberActivity : AppActivity(), MultiItemTypeAdapter.OnItemClickListener, CLScoller.CLScollerDelegate {

    private var clScoller: CLScoller? = null
    private var adapter: CommonAdapter<Map<String, Any>>? = null
    /**
     * Shared by the adapter and CLScoller, so rows loaded into it are the rows drawn, and
     * selection lives inside these maps.
     */
    private var datas: ArrayList<Map<String, Any>> = ArrayList()

    companion object {
        // A companion field, so every instance reads whatever value was last assigned here.
        var groupNo = ""
    }

    /**
     * The current query text goes with every load, so refreshes and further pages stay filtered by
     * the search.
     */
    override fun generateParameter(): HashMap<String, Any> {
        val params = HashMap<String, Any>()
        params["groupNo"] = groupNo
        params["content"] = searchView.query.toString()
        return params
    }

    override fun loadFnish(its: List<Map<String, Any>>) {
        super.loadFnish(its)
        // An empty result shows an info notice; super still handles the list itself.
        if (its.size == 0) {
            info("没有相关好友")
        }
    }

    /**
     * These overrides only delegate to super.
     */
    override fun loadFnishParameter(json: ResultBean<MutableList<Map<String, Any>>>) {
        super.loadFnishParameter(json)
    }

    override fun loadMore() {
        super.loadMore()
    }


    override fun refresh() {
        super.refresh()
    }

    override fun handleDatas(data: List<Map<String, Any>>): List<Map<String, Any>> {
        return super.handleDatas(data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_delete_member)
        // Tapping anywhere on the search view expands it, via SearchView's hidden onSearchClicked
        searchView.setOnClickListener {
            searchView::class.java.getDeclaredMethod("onSearchClicked")?.apply {
                isAccessible = true
            }?.invoke(searchView)
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Reloads only when the text is cleared, which restores the unfiltered list;
                // typing non-empty text waits for submit.
                if (StringUtil.isEmpty(newText)) {
                    clScoller?.reloadDatas()
                }
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                clScoller?.reloadDatas()
                return true
            }
        })
        ibBack.setOnClickListener(View.OnClickListener {
            finish()
        })
        var linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        xRecyclerView.layoutManager = linearLayoutManager
        adapter = object : CommonAdapter<Map<String, Any>>(
            this,
            R.layout.item_delete_member, datas
        ) {
            // The checkbox only mirrors the row's "selecte" flag; taps change the flag in datas,
            // and rebinding shows it.
            override fun convert(holder: ViewHolder?, t: Map<String, Any>?, position: Int) {
                holder?.setImageUrl(R.id.civHead, StringUtil.toString(t?.get("userHead")))
                holder?.setText(R.id.tvName,StringUtil.toString(t?.get("nickName")))
                val selecte = StringUtil.toBoolean(t?.get("selecte"))
                holder?.setChecked(R.id.checkBox, selecte)
            }
        }
        xRecyclerView.adapter = adapter
        adapter ?.setOnItemClickListener(this)
        // CLScoller gets the same datas instance the adapter holds.
        clScoller = CLScoller(xRecyclerView, "v2/friendGroupUser/pageQueryGroupUser",datas)
        clScoller?.delegate = this
        clScoller?.reloadDatas()
        rightBtn.setOnClickListener {
            AlertUtil.confirm("警告", "是否删除群成员？", object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Each selected user becomes its own {"userNo": id} map inside "userNos".
                    val array: ArrayList<HashMap<String, Any>> = ArrayList()
                    for (item in getSelectes()) {
                        val hashMap: HashMap<String, Any> = HashMap()
                        hashMap["userNo"] = item
                        array.add(hashMap)
                    }
                    val hashMap: HashMap<String, Any> = HashMap()
                    hashMap["groupNo"] = groupNo
                    hashMap["userNos"] = array
                    Http.post<Any>("v2/friendGroupUser/batchDelGroupUser", true, hashMap) {
                        it.message?.apply {
                            success(this)
                        }
                        // After the delete call returns, the list reloads and check() recomputes
                        // the button from whatever datas then holds.
                        clScoller?.reloadDatas()
                        check()
                    }
                }
            })
        }
    }

    /**
     * Returns the userNo of every row flagged "selecte", in list order; an empty list means
     * nothing is ticked.
     */
    fun getSelectes(): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        for (item in datas) {
            if (item.booleanValue("selecte")) {
                list.add(item.stringValue("userNo"))
            }
        }
        return list
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // XRecyclerView counts its refresh header as position 0
        val item: Map<String, Any> = datas[position - 1]
        // Row maps are read-only Map, so a mutable copy is edited and written back in place of the
        // original.
        var map = item.toMutableMap()
        // The group owner's row can never be ticked.
        if (map.booleanValue("isokOwner")) {
            error("您是群主,无法删除!")
            return
        }
        map["selecte"] = !item.booleanValue("selecte")
        datas[position - 1] = map
        // Uses the adapter position, not the data index: tapping position 3 toggles datas[2] and
        // refreshes adapter item 3.
        adapter?.notifyItemChanged(position)
        check()
    }

    fun check() {
        if (getSelectes().isEmpty()) {
            // INVISIBLE keeps the button's layout space, and disabling it blocks taps while
            // nothing is selected.
            rightBtn.visibility = View.INVISIBLE
            rightBtn.isEnabled = false
        } else {
            rightBtn.visibility = View.VISIBLE
            rightBtn.isEnabled = true
        }
    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        // Returning true consumes the long press without doing anything.
        return true
    }
}
