package net.calneto.wkapp.config

/**
 * Actions of the app's local broadcasts (LocalBroadcastManager).
 */
object Constant {
    /** A chat message arrived. */
    const val hasMessage = "net.calneto.wkapp.hasMessage"
    /** A system notice arrived. */
    const val hasNotice = "net.calneto.wkapp.hasNotice"
    /** The current city changed; extra "data" is the city name. */
    const val cityChage = "net.calneto.wkapp.cityChage"
    /** The conversations changed. */
    const val conversationListDidUpdate = "net.calneto.wkapp.conversationListDidUpdate"
    /** A WeChat payment succeeded. */
    const val paySuccess = "net.calneto.wkapp.paySuccess"
}
