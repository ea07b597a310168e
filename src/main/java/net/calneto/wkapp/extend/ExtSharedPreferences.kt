/*
 * Wrappers around SharedPreferences getters that log any exception, such as the ClassCastException
 * raised when the stored value has another type. On failure they return a fixed empty, false or
 * zero fallback instead of defValue. A key that is simply missing still returns defValue from the
 * underlying getter.
 */
package net.calneto.wkapp.extend

import android.content.SharedPreferences

fun SharedPreferences.getSecurityString(key: String, defValue: String): String {
    return try {
        this.getString(key,defValue)
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun SharedPreferences.getSecurityBoolean(key: String, defValue: Boolean): Boolean {
    return try {
        this.getBoolean(key,defValue)
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

fun SharedPreferences.getSecurityFloat(key: String, defValue: Float): Float {
    return try {
        this.getFloat(key,defValue)
    } catch (e: Exception) {
        e.printStackTrace()
        0F
    }
}

fun SharedPreferences.getSecurityLong(key: String, defValue: Long): Long {
    return try {
        this.getLong(key,defValue)
    } catch (e: Exception) {
        e.printStackTrace()
        0L
    }
}

fun SharedPreferences.getSecurityStringSet(key: String, defValue: Set<String>): Set<String> {
    return try {
        this.getStringSet(key,defValue)
    } catch (e: Exception) {
        e.printStackTrace()
        emptySet()
    }
}
