/*
 * String helpers: an MD5 digest through StringUtil, and a decoder that reads hex digit pairs as
 * bytes and builds UTF-8 text from them.
 */
package net.calneto.wkapp.extend

import java.io.UnsupportedEncodingException

import top.valravia.library.utils.StringUtil

fun String.md5( ): String {
   return StringUtil.toMd5(this)
}

// Decodes a hex string (two digits per byte) into UTF-8 text
fun String.convertUTF8ToString(): String {
    try {
        val upperCase = toUpperCase()
        // An odd trailing digit is dropped by the integer halving, so "48695" decodes only 48 and
        // 69, giving "Hi".
        val mybyte = ByteArray(upperCase.length / 2)
        var length = 0
        for (i in mybyte.indices) {
            val substring = upperCase.substring(i * 2, i * 2 + 2)
            mybyte[i] = substring.toInt(16).toByte()
            length++
        }
        return String(mybyte, 0, length, Charsets.UTF_8)
    } catch (e: UnsupportedEncodingException) {
        e.printStackTrace()
    }
    return this
}
