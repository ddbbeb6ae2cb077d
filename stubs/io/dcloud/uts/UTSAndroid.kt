// Stand-in for the app runtime's UTSAndroid (io.dcloud.uts), which no registry serves: the context and
// page that the runtime hands the plug-in, and the system permission calls that the plug-in makes.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null

    /** The runtime hands over the app's context and the current page when it starts; either may be absent. */
    fun attach(context: Context?, activity: Activity?) {
        appContext = context
        uniActivity = activity
    }

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean {
        return permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Asks the system through the page, then answers from the permission state that it holds afterwards:
     * success(true, granted) when all are granted, else fail(permanentlyDenied, denied), where permanently
     * denied means the page would show no rationale for a denied permission.
     */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        fail: (Boolean, UTSArray<String>) -> Unit
    ) {
        activity.requestPermissions(permissions.toTypedArray(), 0)
        val granted = UTSArray<String>()
        val denied = UTSArray<String>()
        for (permission in permissions) {
            if (checkSystemPermissionGranted(activity, _uA(permission))) granted.push(permission) else denied.push(permission)
        }
        if (denied.isEmpty()) {
            success(true, granted)
        } else {
            fail(denied.any { !activity.shouldShowRequestPermissionRationale(it) }, denied)
        }
    }
}
