// Stand-in for the app runtime's UTSCallback (io.dcloud.uts): a JavaScript function handed to a ByJs entry.
// The runtime implements invoke; fnJS holds the Kotlin wrapper that the plug-in keeps on it.
package io.dcloud.uts

abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?)
}
