/*
 * Base for paged lists: initViews builds a CLScoller from the inherited refresh view, getUrl's
 * address and the inherited datas, then registers this fragment as its delegate.
 */
package net.calneto.wkapp.fragment

import android.view.View

import net.calneto.wkapp.common.CLScoller

import top.valravia.library.base.ListFragment

abstract class PageListFragment : ListFragment(),CLScoller.CLScollerDelegate {
    override fun initViews(view: View?) {
        clScoller = CLScoller(xRefreshView, getUrl(), datas )
        clScoller.delegate = this
    }
    protected lateinit var clScoller: CLScoller
    protected abstract  fun getUrl():String
}
