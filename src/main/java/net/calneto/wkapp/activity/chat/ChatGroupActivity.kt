/*
 * Two-tab chat screen: a ViewPager holds a user list page and a group list page. An indicator view
 * is moved under the selected tab. Tapping a tab sets the text colours, moves the indicator and
 * switches the page.
 */
package net.calneto.wkapp.activity.chat

import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.RelativeLayout
import kotlinx.android.synthetic.main.a_chat_groug.*
// android-all has a hidden Context.getUser(), which a plain `user` would resolve to
import kotlinx.android.synthetic.main.a_chat_groug.user as userTab
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.fragment.chat.ChatGroupFragment
import net.calneto.wkapp.fragment.chat.ChatUserFragment
import top.valravia.library.adapter.FragmentAdapter
import top.valravia.library.utils.CommonUtil

class ChatGroupActivity : AppActivity() {
    private val list = ArrayList<Fragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_chat_groug)
        // The order sets the page indexes: 0 is the user page and 1 is the group page. The tab
        // handlers below select those indexes.
        list.add(ChatUserFragment())
        list.add(ChatGroupFragment())
        viewPager.adapter = FragmentAdapter(supportFragmentManager, list)
        // The screen opens on the group page, so the indicator starts under the group tab.
        viewPager.currentItem = 1
        val params = indicator.layoutParams as RelativeLayout.LayoutParams
        // The indicator is half the screen width minus 60dp, and it sits 45dp plus its own width
        // from the left. For example, on a 360dp-wide screen that is 150dp wide at 195dp, while
        // the user tab puts it at 15dp.
        params.leftMargin = (CommonUtil.dip2px(45f) + (CommonUtil.getWidth(this) - CommonUtil.dip2px(60f)) / 2f).toInt()
        params.width = ((CommonUtil.getWidth(this) - CommonUtil.dip2px(60f)) / 2f).toInt()
        indicator.layoutParams = params

        ibBack.setOnClickListener {
            finish()
        }
        userTab.setOnClickListener {
            userTab.setTextColor(resources.getColor(R.color.main))
            group.setTextColor(resources.getColor(R.color.black))
            val params = indicator.layoutParams as RelativeLayout.LayoutParams
            params.leftMargin = CommonUtil.dip2px(15f)
            indicator.layoutParams = params
            // Passing false switches the page with no scroll animation, so the page and indicator
            // change together.
            viewPager.setCurrentItem(0, false)
        }
        group.setOnClickListener {
            group.setTextColor(resources.getColor(R.color.main))
            userTab.setTextColor(resources.getColor(R.color.black))
            val params = indicator.layoutParams as RelativeLayout.LayoutParams
            params.leftMargin = (CommonUtil.dip2px(45f) + (CommonUtil.getWidth(this) - CommonUtil.dip2px(60f)) / 2f).toInt()
            indicator.layoutParams = params
            viewPager.setCurrentItem(1, false)
        }
    }
}
