/*
 * Exposes one app-wide UserBean, which user() creates and loads only when App.userInfo is still
 * null.
 */
package net.calneto.wkapp.common

import net.calneto.wkapp.App
import net.calneto.wkapp.bean.UserBean

/**
 * Fixed on first read; later reassignments of App.userInfo are not seen through USER.
 */
val USER:UserBean = user()

fun user():UserBean{
    if(App.userInfo ==null){
        App.userInfo = UserBean()
        App.userInfo?.load()
    }
    return App.userInfo!!
}
