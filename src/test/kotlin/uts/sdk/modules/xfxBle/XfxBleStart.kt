package uts.sdk.modules.xfxBle

import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import java.util.UUID
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the app runtime's part. BleFixture hands the plug-in its context and page and switches
 * Bluetooth on; the start calls the ByJs entries with UTSCallback objects and prints each result; the drone
 * is played through Robolectric's Bluetooth shadows.
 */
class XfxBleStart : BleFixture() {
    private fun describe(value: Any?): String = when (value) {
        is DeviceResult -> "DeviceResult(deviceId=${value.deviceId}, name=${value.name}, RSSI=${value.RSSI})"
        is ProfileResult -> "ProfileResult(protocol=${value.protocol}, serviceId=${value.serviceId}, " +
            "writeId=${value.writeId}, notifyId=${value.notifyId})"
        is ErrorResult -> "ErrorResult(errMsg=${value.errMsg})"
        else -> value.toString()
    }

    private fun callback(label: String, handle: (Any?) -> Unit = {}) = object : UTSCallback() {
        override fun invoke(vararg args: Any?) {
            println(label + ": " + args.joinToString { describe(it) })
            handle(args.firstOrNull())
        }
    }

    @Test
    fun run() {
        grant()
        onConnectionChangeByJs(callback("onConnectionChange"))
        onValueChangeByJs(callback("onValueChange"))
        initializeBluetoothByJs(callback("initializeBluetooth success"), callback("initializeBluetooth fail"))
        val deviceIds = ArrayList<String>()
        startScanByJs(
            callback("startScan onDevice") { deviceIds.add((it as DeviceResult).deviceId) },
            callback("startScan success"),
            callback("startScan fail")
        )

        // Three advertisers: two drones and a speaker.
        hit("00:11:22:33:44:01", "Flying-01")
        hit("00:11:22:33:44:02", "my FLYING drone")
        hit("00:11:22:33:44:03", "Speaker")

        stopScanByJs()
        connectDeviceByJs(deviceIds[0], callback("connectDevice success"), callback("connectDevice fail"))
        idle(350)

        // The drone: service FFF0 with write characteristic FFF3 and FFF4, which notifies.
        val gatt = shadowOf(bluetooth.getRemoteDevice(deviceIds[0])).bluetoothGatts.last()
        val service = droneService()
        bringUp(gatt, service)
        val notify = service.getCharacteristic(UUID.fromString(FLYING_NOTIFY))

        writeValueByJs(_uA<Number>(1, 127, 255, 300), callback("writeValue success"), callback("writeValue fail"))
        println("drone received on FFF3: " + shadowOf(gatt).latestWrittenBytes.joinToString { (it.toInt() and 255).toString() })

        notify.setValue(byteArrayOf(0x10, 0x7F, 0x80.toByte(), 0xFF.toByte()))
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify)

        disconnectDeviceByJs()
        println("disconnected")
    }
}
