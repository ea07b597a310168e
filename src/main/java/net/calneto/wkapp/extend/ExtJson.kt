package net.calneto.wkapp.extend

import com.alibaba.fastjson.JSON

/**
 * The string as a JSON string literal, quoted and escaped.
 */
fun String.toJsonString(): String {
    return JSON.toJSONString(this)
}
