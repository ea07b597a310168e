/*
 * Holds one decoded server response: a status code, an optional message, paging counters kept as
 * strings, a generic data payload and three optional lists of maps for extra sections, with
 * toString printing every field for logging.
 */
package net.calneto.wkapp.bean

import java.io.Serializable

class ResultBean<T> : Serializable{
    var code: String = "0"
    var currentPage: String = "0"
    var data: T? = null
    var message: String? = null
    var totalCount: String = "0"
    var totalPage: String = "0"
    var navigation: List<Map<String,Any>>? = null
    var cityCattlePeople: List<Map<String,Any>>? = null
    var hotGroup: List<Map<String,Any>>? = null

    override fun toString(): String {
        return "ResultBean(code=$code, currentPage=$currentPage, data=$data, message=$message, totalCount=$totalCount, totalPage=$totalPage, navigation=$navigation, cityCattlePeople=$cityCattlePeople, hotGroup=$hotGroup)"
    }
}
