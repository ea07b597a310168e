/*
 * Shows every member of one group as a four-column grid of avatars and nicknames. CLScoller
 * fetches pages of members from the group-user endpoint and fills the same datas list that the
 * adapter shows. It asks for its request parameters through generateParameter and reports results
 * through loadFnish. Tapping a member opens that person's page in a web activity.
 */
package net.calneto.wkapp.activity.chat

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jcodecraeer.xrecyclerview.XRecyclerView
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.webview.NoBarWebActivity
import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.utils.StringUtil

class AllMembersActivity : AppActivity(), CLScoller.CLScollerDelegate, MultiItemTypeAdapter.OnItemClickListener {
    /**
     * Read by generateParameter when a request is built, so a caller must set it before this
     * screen loads data.
     */
    companion object {
        var groupNo: String = ""
    }

    private var clScoller: CLScoller? = null
    private var adapter: CommonAdapter<Map<String, Any>>? = null
    /**
     * The adapter and CLScoller share this single list instance, so rows that CLScoller adds show
     * up in the grid.
     */
    private var datas = ArrayList<Map<String, Any>>()
    override fun generateParameter(): HashMap<String, Any> {
        return hashMapOf<String, Any>("groupNo" to groupNo)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_all_members)
        findViewById<ImageView>(R.id.ibBack).setOnClickListener {
            finish()
        }

        val manager = GridLayoutManager(this, 4)
        findViewById<XRecyclerView>(R.id.xRecyclerView).layoutManager = manager

        adapter = object : CommonAdapter<Map<String, Any>>(this, R.layout.item_all_members, datas) {
            override fun convert(holder: ViewHolder?, t: Map<String, Any>?, position: Int) {
                // A missing userHead or nickName goes through StringUtil.toString, and the image
                // falls back to the userheader mipmap.
                holder?.setImageUrl(R.id.image, StringUtil.toString(t?.get("userHead")), R.mipmap.userheader)
                holder?.setText(R.id.name, StringUtil.toString(t?.get("nickName")))
            }

        }
        findViewById<XRecyclerView>(R.id.xRecyclerView).adapter = adapter
        adapter?.setOnItemClickListener(this)


        // The scroller is given the recycler view, the page-query endpoint and the shared list. It
        // then loads pages into the list and calls back through the delegate.
        clScoller = CLScoller(findViewById(R.id.xRecyclerView),
                "v2/friendGroupUser/pageQueryGroupUser", datas)
        clScoller?.delegate = this

        // First load, so the grid fills as soon as the screen opens.
        clScoller?.reloadDatas()

    }


    /**
     * The title shows the size of the list passed in. For example, 12 loaded members gives
     * "全部成员(12)".
     */
    override fun loadFnish(its: List<Map<String, Any>>) {
        super.loadFnish(its)
        findViewById<TextView>(R.id.titleText).text = "全部成员(${its.size})"
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // the list has a header row, so positions are offset by one
        val friendNo = StringUtil.toString(datas[position - 1]["userNo"])
        // The web activity's url and parameter are static fields, so both are set before jump.
        NoBarWebActivity.url = Config.H5_BASE + "v2/components/person.html"
        NoBarWebActivity.parameter = hashMapOf(
                "friendUserNo" to friendNo,
                "person_" to false
        )
        jump(NoBarWebActivity::class.java)
    }

    /**
     * Returning true consumes the long press, and nothing else happens.
     */
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true
    }

}
