/*
 * Subclasses BaseFragment without overriding or adding any member.
 */
package net.calneto.wkapp.fragment

import top.valravia.library.base.BaseFragment

class EmptyFragment : BaseFragment()
