/*
 * Passes a possibly null number, as a float, to CommonUtil conversions using the application
 * context; null yields 0.
 */
package net.calneto.wkapp.extend

import top.valravia.library.BaseApplication
import top.valravia.library.utils.CommonUtil

fun Number?.dp() : Number {
    this ?: return 0
    return CommonUtil.dip2px(BaseApplication.getContext(),this.toFloat())
}

fun Number?.sp() : Number {
    this ?: return 0
    return CommonUtil.sp2px(BaseApplication.getContext(),this.toFloat())
}
