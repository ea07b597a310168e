/*
 * Linear equality scan that returns true on the first element equal to key.
 */
package net.calneto.wkapp.extend

fun Set<String>.containString(key: String): Boolean {
    for (it in this)
        if (it == key) return true
    return false
}
