/*
 * Hosts two chat fragments, users then groups, in a ViewPager under a two-tab header with a
 * sliding underline indicator. Each tab click recolors both labels, moves the indicator and
 * switches the page, while the left button only finishes the activity.
 */
package net.calneto.wkapp.activity.message

import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.RelativeLayout

import kotlinx.android.synthetic.main.a_contacts.*

import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.extend.getParentView
import net.calneto.wkapp.fragment.chat.ChatGroupFragment
import net.calneto.wkapp.fragment.chat.ChatUserFragment

import top.valravia.library.adapter.FragmentAdapter
import top.valravia.library.utils.CommonUtil

class ContactsActivity : AppActivity() {

    private val list : ArrayList<Fragment> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_contacts)
        // Insertion order fixes the page indices: 0 is the user list and 1 the group list,
        // matching the tab handlers below.
        list.add(ChatUserFragment())
        list.add(ChatGroupFragment())
        val params : RelativeLayout.LayoutParams = indicator.layoutParams as RelativeLayout.LayoutParams
        // Each tab's indicator is half of the screen width less 40dp; for example, if the width is
        // 1080px and dip2px(40f) returns 120px, the width is (1080 - 120) / 2 = 480px.
        params.width = (CommonUtil.getWidth(this)-CommonUtil.dip2px(40f))/ 2
        params.leftMargin = CommonUtil.dip2px(10f)
        indicator.layoutParams = params
        viewPager.adapter = FragmentAdapter(supportFragmentManager,list)
        viewPager.currentItem = 0
        mLeft.setOnClickListener {
            finish()
        }
        tab1_text.getParentView().setOnClickListener {
            tab1_text.setTextColor(resources.getColor(R.color.main))
            tab2_text.setTextColor(resources.getColor(R.color.black))
            val params: RelativeLayout.LayoutParams = indicator.layoutParams as RelativeLayout.LayoutParams
            params.leftMargin = CommonUtil.dip2px(10f)
            indicator.layoutParams = params
            viewPager.currentItem = 0
        }
        tab2_text.getParentView().setOnClickListener {
            tab1_text.setTextColor(resources.getColor(R.color.black))
            tab2_text.setTextColor(resources.getColor(R.color.main))
            val params: RelativeLayout.LayoutParams = indicator.layoutParams as RelativeLayout.LayoutParams
            // The second tab's indicator starts at the screen midpoint plus the same 10dp inset,
            // e.g. 540 + 30 = 570px in the example above.
            params.leftMargin = CommonUtil.getWidth(this)/2+ CommonUtil.dip2px(10f)
            indicator.layoutParams = params
            viewPager.currentItem = 1
        }
    }

}
