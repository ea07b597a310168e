/*
 * Startup screen that picks the first screen to open. A version number stored in the "startup"
 * preferences decides whether the welcome guide is shown. If not, the login state sends the user
 * to the main screen or to login.
 */
package net.calneto.wkapp.activity

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.multidex.MultiDex
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.login.LoginActivity
import net.calneto.wkapp.activity.main.MainActivity
import net.calneto.wkapp.activity.welcome.WelcomeActivity
import net.calneto.wkapp.common.DispatchQueue
import net.calneto.wkapp.common.isLogin
import net.calneto.wkapp.extend.getVersionCode
import top.valravia.library.manager.ThreadManager

class StartupActivity : AppActivity() {
    private val handler = Handler(Looper.getMainLooper())
    var share: SharedPreferences? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_startup)
        share = getSharedPreferences("startup", Context.MODE_PRIVATE)
        // If the stored value can't be read, guide is taken as 0. The guide then shows whenever
        // the version code is above 0.
        val guide = try {
            share!!.getInt("guide", 0)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
        when {
            // Before Lollipop, MultiDex is installed on a worker thread before next runs. next
            // posts its work back to the main queue, so the jump still happens on the main thread.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> {
                ThreadManager.getInstance().execute {
                    MultiDex.install(this)
                    next(guide)
                }
            }
            else -> {
                DispatchQueue.main.post { next(guide) }
            }
        }
    }


    private fun next(guide: Int) {
        DispatchQueue.main.post {
            val versionCode = getVersionCode(this)
            when {
                // Example: stored guide 0 and version code 5 means 5 is saved and the welcome
                // screen opens. On the next launch 5 > 5 is false, so the login check decides.
                versionCode > guide -> {
                    share!!.edit().putInt("guide", versionCode).apply()
                    jump(WelcomeActivity::class.java)
                }
                isLogin() -> jump(MainActivity::class.java)
                else -> jump(LoginActivity::class.java)
            }
            self.finish()
        }
    }
}
