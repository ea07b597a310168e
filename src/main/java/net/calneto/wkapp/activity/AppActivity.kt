/*
 * Base activity for the app's screens; onResume only calls through to BaseActivity.
 */
package net.calneto.wkapp.activity

import top.valravia.library.base.BaseActivity

open class AppActivity : BaseActivity() {
    override fun onResume() {
        super.onResume()
    }
}
