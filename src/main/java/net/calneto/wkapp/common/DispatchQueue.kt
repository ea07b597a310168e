/*
 * Shared dispatch points: a main-thread Handler and one Async runner.
 */
package net.calneto.wkapp.common

import android.os.Handler
import android.os.Looper

class DispatchQueue{
    companion object {
        val main:Handler = Handler(Looper.getMainLooper())
        val async: Async = Async()
    }
}
