/*
 * Adds a Handler helper that runs a lambda after a delay in milliseconds.
 */
package net.calneto.wkapp.common

import android.os.Handler

fun Handler.async(time:Long,func:()->Unit){
    postDelayed(Runnable{func()},time)
}
