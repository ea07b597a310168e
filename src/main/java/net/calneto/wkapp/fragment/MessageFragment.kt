/*
 * Shows a two-page message screen where a ViewPager holds a user page and a group page, switched
 * by two text tabs. Each tab click recolors both tabs, slides an indicator bar by changing its
 * left margin, shows or hides the add-group button, and sets the pager page. The add-group button
 * opens city selection with request code 102, and the result handler passes the chosen city to
 * NewGroupActivity before opening it.
 */
package net.calneto.wkapp.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.RelativeLayout

import kotlinx.android.synthetic.main.f_message.*

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.chat.ChatSearchActivity
import net.calneto.wkapp.activity.chat.NewGroupActivity
import net.calneto.wkapp.activity.main.SelectCityActivity
import net.calneto.wkapp.activity.message.ContactsActivity
import net.calneto.wkapp.extend.getParentView
import net.calneto.wkapp.fragment.message.GroupMessageFragment
import net.calneto.wkapp.fragment.message.UserMessageFragment

import top.valravia.library.adapter.FragmentAdapter
import top.valravia.library.base.BaseFragment
import top.valravia.library.utils.CommonUtil

class MessageFragment : BaseFragment() {

    var showBack: Boolean = false
    /**
     * Page list handed to FragmentAdapter; its indexes are the page numbers the tab listeners
     * select.
     */
    private val list = ArrayList<Fragment>()

    override fun getLayoutID() = R.layout.f_message

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ibBack.setOnClickListener {
            jump(ChatSearchActivity::class.java)//跳转搜索
        }
        // Page order matters: index 0 is users and index 1 is groups, matching the currentItem
        // values the tab listeners set. A recreated view starts from an empty list.
        list.clear()
        list.add(UserMessageFragment())
        list.add(GroupMessageFragment())
        // Indicator width is half of the screen width minus 40dp, e.g. a 1080px screen with 40dp =
        // 120px gives (1080 - 120) / 2 = 480px, starting 10dp in under the first tab.
        var params = indicator.layoutParams as RelativeLayout.LayoutParams
        params.width = (CommonUtil.getWidth(context) - CommonUtil.dip2px(40f)) / 2
        params.leftMargin = CommonUtil.dip2px(10f)
        indicator.layoutParams = params
        viewPager.adapter = FragmentAdapter(childFragmentManager, list)
        viewPager.currentItem = 0
        mRight.setOnClickListener {
            jump(ContactsActivity::class.java)//跳转联系人
        }
        tab1_text.setOnClickListener {
            // The add-group button is shown only while the group page is selected.
            mAddGroup.visibility = View.GONE
            tab1_text.setTextColor(resources.getColor(R.color.main))
            tab2_text.setTextColor(resources.getColor(R.color.black))
            params = indicator.layoutParams as RelativeLayout.LayoutParams
            params.leftMargin = CommonUtil.dip2px(10f)
            indicator.layoutParams = params
            // Asks the indicator's parent to lay out again so the new margin takes effect.
            indicator.getParentView().requestLayout()
            viewPager.currentItem = 0
        }
        tab2_text.setOnClickListener {
            mAddGroup.visibility = View.VISIBLE
            tab1_text.setTextColor(resources.getColor(R.color.black))
            tab2_text.setTextColor(resources.getColor(R.color.main))
            params = indicator.layoutParams as RelativeLayout.LayoutParams
            // Moves the indicator under the second tab, e.g. 1080 / 2 + 30 = 570px when 10dp is
            // 30px.
            params.leftMargin = CommonUtil.getWidth(context) / 2 + CommonUtil.dip2px(10f)
            indicator.layoutParams = params
            indicator.getParentView().requestLayout()
            viewPager.currentItem = 1
        }
        mAddGroup.setOnClickListener {
            SelectCityActivity.isChangeCity = false
            jump(SelectCityActivity::class.java, 102)  //创建群组
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only an OK result continues; a null intent or missing "data" extra leaves the city
            // name empty.
            102 -> if (resultCode == Activity.RESULT_OK) {
                val city = data?.getStringExtra("data")
                NewGroupActivity.cityName = city ?: ""
                jump(NewGroupActivity::class.java)
            }
        }
    }
}
