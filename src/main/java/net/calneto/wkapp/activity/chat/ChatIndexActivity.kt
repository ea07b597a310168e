/*
 * Shows the message list in a full activity, with its back button turned on. The fragment goes
 * into the library's container view.
 */
package net.calneto.wkapp.activity.chat

import android.os.Bundle
import net.calneto.wkapp.R
import net.calneto.wkapp.activity.AppActivity
import net.calneto.wkapp.fragment.MessageFragment

class ChatIndexActivity : AppActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_chat_index)

        val fragment = MessageFragment()
        // Set before the fragment is added. commitNow attaches it before onCreate returns.
        fragment.showBack = true
        supportFragmentManager.beginTransaction().add(top.valravia.library.R.id.container, fragment).commitNow()
    }
}
