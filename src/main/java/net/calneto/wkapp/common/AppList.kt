/*
 * Shared lists of open activities, so loginSuccess can finish every activity in loginList
 * together.
 */
package net.calneto.wkapp.common

import android.app.Activity

class AppList {

    companion object {
        var loginList :ArrayList<Activity> = arrayListOf()
        var SelectCityList :ArrayList<Activity> = arrayListOf()
    }
}
