/*
 * Describes the connected device's protocol and GATT UUIDs; built after service discovery, with
 * notifyId empty when no notify characteristic exists.
 */
package uts.sdk.modules.xfxBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ProfileResult(protocol: String, serviceId: String, writeId: String, notifyId: String) : UTSObject() {
    @JsonNotNull
    open var protocol: String = protocol
    @JsonNotNull
    open var serviceId: String = serviceId
    @JsonNotNull
    open var writeId: String = writeId
    @JsonNotNull
    open var notifyId: String = notifyId
}
