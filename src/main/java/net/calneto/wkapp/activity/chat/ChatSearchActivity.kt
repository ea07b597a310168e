/*
 * Shows a two-tab search screen whose pager holds a user-search fragment at position 0 and a
 * group-search fragment at position 1. The SearchView supplies the keyword: submitting it, or
 * clearing it, calls search(), which pushes the current query into whichever fragment index
 * selects and asks it to reload. Tapping a tab label recolours both labels, moves the indicator
 * under the chosen label, updates index and runs the search again, so results follow the active
 * tab.
 */
package net.calneto.wkapp.activity.chat

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SearchView
import android.widget.RelativeLayout
import kotlinx.android.synthetic.main.a_chat_search.*
// android-all has a hidden Context.getUser(), which a plain `user` would resolve to
import kotlinx.android.synthetic.main.a_chat_search.user as userTab
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.fragment.chat.ChatSearchGroupFragment
import net.calneto.wkapp.fragment.chat.ChatSearchUserFragment
import top.valravia.library.adapter.FragmentAdapter
import top.valravia.library.utils.CommonUtil
import top.valravia.library.utils.StringUtil

/**
 * 功能：找人和找群窗口
 */
class ChatSearchActivity : AppActivity() {
    /**
     * Selected tab, 0 for users and 1 for groups. search() relies on it matching the positions in
     * list.
     */
    private var index: Int = 0
    private val list = ArrayList<Fragment>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_chat_search)
        // The order matters because search() casts list[0] and list[1] to exactly these fragment
        // types.
        list.add(ChatSearchUserFragment())
        list.add(ChatSearchGroupFragment())
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                search()
                return true
            }

            // Typing alone does not search. Only an emptied query triggers a reload, so clearing
            // the field refreshes results with an empty keyword.
            override fun onQueryTextChange(newText: String?): Boolean {
                if (StringUtil.isEmpty(newText))
                    search()
                return true
            }
        })
        viewPager.adapter = FragmentAdapter(supportFragmentManager, list)
        viewPager.currentItem = 0
        val params:RelativeLayout.LayoutParams = indicator.layoutParams as RelativeLayout.LayoutParams
        params.leftMargin = CommonUtil.dip2px(15f)
        // The indicator spans half of the screen width left after 60dp of margins. For example,
        // with getWidth 1080 and dip2px(60f) 180, it is (1080-180)/2 = 450 px.
        params.width = ((CommonUtil.getWidth(this) - CommonUtil.dip2px(60f)) / 2f).toInt()
        indicator.layoutParams = params
        ibBack.setOnClickListener {
            finish()
        }
        searchView.setOnClickListener{
            // SearchView hides onSearchClicked, so it is invoked by reflection to expand the field
            val clsSearch: Class<*> = searchView.javaClass
            val method = clsSearch.getDeclaredMethod("onSearchClicked")
            method.isAccessible = true
            method.invoke(searchView)
        }
        userTab.setOnClickListener {
            userTab.setTextColor(resources.getColor(R.color.main))
            group.setTextColor(resources.getColor(R.color.black))
            val params:RelativeLayout.LayoutParams = indicator.layoutParams as RelativeLayout.LayoutParams
            params.leftMargin = CommonUtil.dip2px(15f)
            indicator.layoutParams = params
            viewPager.currentItem = 0
            index = 0
            search()
        }
        group.setOnClickListener {
            userTab.setTextColor(ContextCompat.getColor(this, R.color.black))
            group.setTextColor(resources.getColor(R.color.main))
            val params:RelativeLayout.LayoutParams = indicator.layoutParams as RelativeLayout.LayoutParams
            // Places the indicator under the second label at 45dp plus one indicator width, versus
            // 15dp for the first tab. With the numbers above and dip2px(45f) 135, that is 135 +
            // 450 = 585 px.
            params.leftMargin = (CommonUtil.dip2px(45f) +
                    (CommonUtil.getWidth(this) - CommonUtil.dip2px(60f)) / 2f).toInt()
            indicator.layoutParams = params
            viewPager.currentItem = 1
            index = 1
            search()
        }
    }

    private fun search() {
        viewPager.currentItem = index
        if (index == 0) {
            val fragment: ChatSearchUserFragment = list[0] as ChatSearchUserFragment
            fragment.keyWord = searchView.query.toString()
            // When clScoller is null, only keyWord is stored and no reload happens.
            fragment.clScoller?.reloadDatas()
        } else {
            val fragment: ChatSearchGroupFragment = list[1] as ChatSearchGroupFragment
            fragment.keyWord = searchView.query.toString()
            fragment.clScoller?.reloadDatas()
        }
    }
}
