package net.calneto.wkapp.extend

import android.content.Context

/**
 * The installed versionCode of this app.
 */
@Suppress("DEPRECATION")
fun getVersionCode(context: Context): Int {
    return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
