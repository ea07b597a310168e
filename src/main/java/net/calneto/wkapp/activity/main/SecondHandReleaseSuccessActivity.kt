/*
 * Shown after a second-hand item is released, this screen offers two WeChat share buttons and a
 * close button. Both shares send the same title, description and link from the companion fields
 * and differ only in the first argument, 0 or 1, as the inline comments mark. Closing opens the
 * used-item web list for the released item.
 */
package net.calneto.wkapp.activity.main

import android.os.Bundle
import android.view.View
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.config.Config
import net.calneto.wkapp.utils.WxUtil
import net.calneto.wkapp.webview.NoBarWebActivity

class SecondHandReleaseSuccessActivity : AppActivity() {
    /**
     * Static values read only when a button is tapped, so the caller must assign them before
     * starting this screen; they also outlive it and carry over to the next instance unless
     * reassigned.
     */
    companion object {

        var id: String = ""
        var shareTitle: String = ""
        var shareDesc: String = ""
        var shareUrl: String = ""
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout._second_hand_release_success)
        findViewById<View>(R.id.mWx)?.setOnClickListener {
            //分享到微信
            WxUtil.getInstance().shared(0, shareTitle, shareDesc, "", shareUrl)

        }
        findViewById<View>(R.id.mClose)?.setOnClickListener {
            // The web screen's static url and parameters must be set before jump, which it reads
            // on start.
            NoBarWebActivity.url = Config.H5_BASE + "v2/components/usedList.html"
            NoBarWebActivity.parameter = hashMapOf("usedNo" to id, "dismiss" to true)
            jump(NoBarWebActivity::class.java)


        }
        findViewById<View>(R.id.mPy)?.setOnClickListener {

            //分享到朋友圈
            WxUtil.getInstance().shared(1, shareTitle, shareDesc, "", shareUrl)
        }
    }
}
