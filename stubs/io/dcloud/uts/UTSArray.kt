// Stand-in for the app runtime's UTSArray (io.dcloud.uts): the JavaScript array that the plug-in builds and
// receives, with the members that it calls.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    fun push(item: E) {
        add(item)
    }
}

/** The runtime's array literal. */
fun <E> _uA(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.addAll(items)
    return array
}
