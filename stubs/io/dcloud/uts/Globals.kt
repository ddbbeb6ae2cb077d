// Stand-in for the app runtime's global JavaScript functions (io.dcloud.uts) that the plug-in calls.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

/** Runs callback on the main looper after ms milliseconds. */
fun setTimeout(callback: () -> Unit, ms: Number) {
    Handler(Looper.getMainLooper()).postDelayed(callback, ms.toLong())
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

fun String.includes(searchString: String): Boolean = contains(searchString)

fun String.toUpperCase(): String = uppercase()

fun String.toLowerCase(): String = lowercase()
