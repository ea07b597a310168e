/*
 * Shows the user's chat groups as a paged list. A single `datas` list is shared by the adapter and
 * by `CLScoller`, which is built for the "v2/friendGroupUser/pageQueryUserGroup" endpoint and asks
 * this fragment for its query parameters. `onViewCreated` must run first: it attaches the adapter,
 * creates `CLScoller` with the same list and starts the first load. Tapping a row opens that
 * group's chat. The row's swipe menu lets the owner dissolve the group or lets anyone else leave
 * it, and then reloads the list.
 */
package net.calneto.wkapp.fragment.chat

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.jcodecraeer.xrecyclerview.XRecyclerView

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.chat.ChatViewActivity
import net.calneto.wkapp.common.CLScoller
import net.calneto.wkapp.extend.booleanValue
import net.calneto.wkapp.extend.getParentView
import net.calneto.wkapp.extend.stringValue
import net.calneto.wkapp.http.Http

import top.valravia.library.adapter.CommonAdapter
import top.valravia.library.adapter.MultiItemTypeAdapter
import top.valravia.library.adapter.base.ViewHolder
import top.valravia.library.base.BaseFragment
import top.valravia.library.utils.AlertUtil
import top.valravia.library.utils.StringUtil

import wellijohn.org.swipevg.ASwipeLayout

class ChatGroupFragment : BaseFragment(), MultiItemTypeAdapter.OnItemClickListener, CLScoller.CLScollerDelegate {

    override fun getLayoutID(): Int {
        return R.layout.f_chat_group;
    }

    /**
     * Read by `generateParameter` on every request, so a change only takes effect on the next
     * `reloadDatas`.
     */
    var keyWord: String = "";
    private var adapter: CommonAdapter<Map<String, Any>>? = null;
    /**
     * The same list object is handed to both the adapter and `CLScoller`, so reassigning this
     * field would leave both of them on the old list.
     */
    private var datas: ArrayList<Map<String, Any>> = ArrayList();
    var clScoller: CLScoller? = null;

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById<XRecyclerView>(R.id.xRecyclerView).layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL;
        }
        adapter = object : CommonAdapter<Map<String, Any>>(context, R.layout.item_chat_group, datas) {

            // Runs on every bind of a recycled row, so the listeners below are set again each time
            // and capture this row's `t` and `position`.
            override fun convert(holder: ViewHolder?, t: Map<String, Any>?, position: Int) {
                val groupHead = StringUtil.toString(t?.get("groupHead"));
                // Uses the default avatar when the group head URL is missing or empty.
                if (StringUtil.isNotEmpty(groupHead)) {
                    holder?.setImageUrl(R.id.groupHead, groupHead);
                } else {
                    holder?.setImageResource(R.id.groupHead, R.mipmap.userheader);
                }
                // Taps on the content area are passed to `onItemClick` by hand, using this row's
                // bind position.
                holder?.setOnClickListener(R.id.ll_content, View.OnClickListener {
                    onItemClick(view.findViewById<XRecyclerView>(R.id.xRecyclerView), holder, position);
                });
                holder?.setOnClickListener(R.id.right_menu_content, View.OnClickListener {
                    // A missing `isokOwner` flag counts as false, so such rows get the leave-group
                    // prompt.
                    if (t?.booleanValue("isokOwner") ?: false) {
                        AlertUtil.confirm("温馨提示", "是否解散群？", View.OnClickListener {
                            val groupNo = t?.stringValue("groupNo") ?: "";
                            // On response, shows the server message if there is one, then reloads
                            // so the dissolved group drops out of the list.
                            Http.post<Any>("v2/friendGroup/dissolveGroup", true, hashMapOf("groupNo" to groupNo)) { json ->
                                json?.message?.let { success(it) };
                                this@ChatGroupFragment.clScoller?.reloadDatas();
                            }
                        });
                    } else {
                        AlertUtil.confirm("温馨提示", "是否退出该群？", View.OnClickListener {
                            val groupNo = t?.stringValue("groupNo") ?: "";
                            // Same flow as dissolving, but calls the leave endpoint for this
                            // `groupNo`.
                            Http.post<Any>("v2/friendGroupUser/exitGroup", true, hashMapOf("groupNo" to groupNo)) { json ->
                                json?.message?.let { success(it) };
                                this@ChatGroupFragment.clScoller?.reloadDatas();
                            }
                        });
                    }
                });
                (holder?.getView<View>(R.id.ll_content)?.getParentView() as? ASwipeLayout)?.setOpen(false);
                holder?.setText(R.id.groupName, StringUtil.toString(t?.get("groupName")));
                holder?.setText(R.id.groupNode, StringUtil.toString(t?.get("groupNode")));
                // For example, a `personCount` of 12 is shown as "12人".
                holder?.setText(R.id.groupCount, "${StringUtil.toIntString(t?.get("personCount"))}人");
            }
        }
        view.findViewById<XRecyclerView>(R.id.xRecyclerView).adapter = adapter;
        adapter?.setOnItemClickListener(this);
        clScoller = CLScoller(view.findViewById(R.id.xRecyclerView), "v2/friendGroupUser/pageQueryUserGroup", datas);
        clScoller?.delegate = this;
        clScoller?.reloadDatas();
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // Treats `position` as one-based, so position 1 selects `datas[0]`.
        val map = datas[position - 1];
        val groupNo = map.stringValue("groupNo");
        val groupName = map.stringValue("groupName");
        val groupHead = map.stringValue("groupHead");
        activity?.run {
            ChatViewActivity.newInstanceGroup(this, groupNo, groupName, groupHead);
        }
    }

    /**
     * Returns true so a long press is consumed and does nothing.
     */
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return true;
    }


    /**
     * Sends the current `keyWord` as the only query parameter.
     */
    override fun generateParameter(): HashMap<String, Any> {
        return hashMapOf("keyWord" to keyWord);
    }

    override fun loadFnish(its: List<Map<String, Any>>) {
        super.loadFnish(its)
        // Shows the empty-state image only when this load returned nothing and no earlier rows are
        // held; otherwise the image is hidden.
        if (its.isEmpty() && datas.isEmpty()) {
            view!!.findViewById<ImageView>(R.id.no_group).visibility = View.VISIBLE;
        } else {
            view!!.findViewById<ImageView>(R.id.no_group).visibility = View.GONE;
        }
    }
}
