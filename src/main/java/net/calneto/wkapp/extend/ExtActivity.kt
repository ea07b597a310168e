/*
 * Starts cls from this activity with a plain explicit intent that has no extras.
 */
package net.calneto.wkapp.extend

import android.app.Activity
import android.content.Intent

fun Activity.jumpActivity(cls: Class<out Activity>) {
    startActivity(Intent(this, cls))
}
