package net.calneto.wkapp.extend

/**
 * A new list of the first n items, or of all of them when there are fewer.
 */
fun <T> List<T>.limit(n: Int): ArrayList<T> {
    return ArrayList(take(n))
}
