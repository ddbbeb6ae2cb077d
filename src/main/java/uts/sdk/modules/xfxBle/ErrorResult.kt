package uts.sdk.modules.xfxBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Carries a failure's message; a scan failure's ends with the Android error code.
 */
open class ErrorResult(errMsg: String) : UTSObject() {
    @JsonNotNull
    open var errMsg: String = errMsg
}
