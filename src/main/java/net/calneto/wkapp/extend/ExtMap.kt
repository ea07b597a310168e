/*
 * Extension getters that read one key from a loosely typed map and coerce the value to the wanted
 * type. A missing key or a null value returns an empty or zero fallback. The numeric getters
 * accept any boxed number or a numeric string. Two serializers flatten the whole map into
 * brace-wrapped text or query-style text.
 */
package net.calneto.wkapp.extend

import top.valravia.library.utils.StringUtil

fun Map<String, Any?>.hasValue(key: String): Boolean {
    // A present value counts only if its string form passes StringUtil.isNotEmpty; a missing key
    // or a null value gives false.
    this[key]?.let { return StringUtil.isNotEmpty(it.toString()) }
    return false
}

fun Map<String, Any?>.stringValue(key: String): String {
    this[key]?.let { return it.toString() }
    return ""
}

fun Map<String, Any?>.mapValue(key: String): Map<String, Any> {
    // This is an unchecked cast: a value that is not a Map throws ClassCastException, while wrong
    // key or value types inside it only show up on later use, because generics are erased.
    this[key]?.let { return it as Map<String, Any> }
    return HashMap()
}

fun Map<String, Any?>.longValue(key: String): Long {
    this[key]?.let {
        var result: Long = 0
        // Fractional types truncate toward zero, so 3.9 becomes 3 and -3.9 becomes -3. Any type
        // not listed is cast to Long and throws if it is not one.
        when(it){
            is Float -> result = it.toLong()
            is Double -> result = it.toLong()
            is java.math.BigDecimal -> result = it.toLong()
            is String -> {
                // A non-numeric string such as "12a" is logged and leaves the result at 0.
                try {
                    result = it.toLong()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            is Int ->  result = it.toLong()
            else ->  result = it as Long
        }
        return result
    }
    return 0
}

fun Map<String, Any?>.intValue(key: String): Int {
    this[key]?.let {
        var result = 0
        // A Long outside Int range keeps only its low 32 bits, so 4294967297 becomes 1. Strings
        // parse as Int, so "3.5" fails and yields 0.
        when(it){
            is Float -> result = it.toInt()
            is Double -> result = it.toInt()
            is java.math.BigDecimal -> result = it.toInt()
            is String -> {
                try {
                    result = it.toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            is Long -> result = it.toInt()
            else -> result = it as Int
        }
        return result
    }
    return 0
}

fun Map<String, Any?>.floatValue(key: String): Float {
    this[key]?.let {
        var result = 0f
        when(it){
            is Float -> result = it
            is Double -> result = it.toFloat()
            is java.math.BigDecimal -> result = it.toFloat()
            is String -> {
                try {
                    result = it.toFloat()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            is Long -> result = it.toFloat()
            is Int -> result = it.toFloat()
            else -> result = it as Float
        }
        return result
    }
    return 0f
}

fun Map<String, Any?>.doubleValue(key: String): Double {
    this[key]?.let {
        var result = 0.0
        when(it){
            is Float -> result = it.toDouble()
            is Double -> result = it
            is java.math.BigDecimal -> result = it.toDouble()
            is String -> {
                try {
                    result = it.toDouble()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            is Long -> result = it.toDouble()
            is Int -> result = it.toDouble()
            else -> result = it as Double
        }
        return result
    }
    return 0.0
}

fun Map<String, Any?>.booleanValue(key: String): Boolean {
    this[key]?.let {
        var result = false
        // Numbers are true only when strictly positive, so 0 and -1 give false. Strings match
        // "true" in any case, so "yes" or "1" give false. Any other type is cast to Boolean.
        when(it){
            is Float -> result = it > 0
            is Double -> result = it > 0
            is java.math.BigDecimal -> result = it.toDouble() > 0
            is String -> {
                result = it.toLowerCase() == "true"
            }
            is Long -> result = it.toDouble() > 0
            is Int -> result = it.toDouble() > 0
            else -> result = it as Boolean
        }
        return result
    }
    return false
}

fun Map<String, Any?>.arrayValue(key: String): ArrayList<*> {
    this[key]?.let {
        // The value must be an ArrayList; another List implementation throws ClassCastException.
        return it as ArrayList<*>
    }
    return ArrayList<Any?>()
}

fun Map<String, Any?>.arrayMapValue(key: String): List<Map<String, Any>> {
    this[key]?.let { return it as List<Map<String, Any>> }
    return ArrayList()
}

fun Map<String, Any?>.toJSONString(): String {
    // The output is not strict JSON: keys and values are written unquoted through toString, so a
    // map of a to 1 and b to x becomes {a:1,b:x}.
    val string = StringBuffer("{")
    for ((key,value) in this){
        string.append(key)
        string.append(":")
        string.append(value)
        string.append(",")
    }
    // This drops the separator after the last entry; an empty map yields {}.
    if (string.endsWith(","))
        string.deleteCharAt(string.length - 1)
    string.append("}")
    return string.toString()
}


fun Map<String, Any?>.toGetString(catChar : String): String {
    // catChar is written first, so "?" with a to 1 and b to 2 gives ?a=1&b=2. Keys and values are
    // not URL-encoded. An empty map returns catChar, minus a trailing & if it has one.
    val string = StringBuffer(catChar)
    for ((key,value) in this){
        string.append(key)
        string.append("=")
        string.append(value)
        string.append("&")
    }
    if (string.endsWith("&"))
        string.deleteCharAt(string.length - 1)
    return string.toString()
}
