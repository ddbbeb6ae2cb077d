/*
 * Holds one scanned device's address, advertised name and signal strength, as passed to
 * deviceCallback.
 */
package uts.sdk.modules.xfxBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DeviceResult(deviceId: String, name: String, RSSI: Number) : UTSObject() {
    @JsonNotNull
    open var deviceId: String = deviceId
    @JsonNotNull
    open var name: String = name
    @JsonNotNull
    open var RSSI: Number = RSSI
}
