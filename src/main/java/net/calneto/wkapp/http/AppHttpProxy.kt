package net.calneto.wkapp.http

import top.valravia.library.http.OKHttpProxy

/**
 * The app's HTTP proxy: the library's OKHttpProxy as it is.
 */
class AppHttpProxy : OKHttpProxy()
