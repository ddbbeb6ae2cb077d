package uts.sdk.modules.xfxBle

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import java.time.Duration
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the app runtime's part. It hands the plug-in its context and page, calls the ByJs
 * entries with UTSCallback objects and prints each result; the drone is played through Robolectric's
 * Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner::class)
class XfxBleStart {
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

    private fun advertisement(name: String): ByteArray =
        byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        UTSAndroid.attach(app, Robolectric.buildActivity(Activity::class.java).setup().get())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val bluetooth = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(bluetooth).setEnabled(true)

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
        val advertisers = listOf("00:11:22:33:44:01" to "Flying-01", "00:11:22:33:44:02" to "my FLYING drone",
            "00:11:22:33:44:03" to "Speaker")
        for ((address, name) in advertisers) {
            val hit = ScanResult(bluetooth.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement(name)), -50, 0L)
            shadowOf(bluetooth.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, hit) }
        }

        stopScanByJs()
        connectDeviceByJs(deviceIds[0], callback("connectDevice success"), callback("connectDevice fail"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))

        // The drone: service FFF0 with write characteristic FFF3 and FFF4, which notifies.
        val device = bluetooth.getRemoteDevice(deviceIds[0])
        val gatt = shadowOf(device).bluetoothGatts.last()
        val service = BluetoothGattService(UUID.fromString(FLYING_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(UUID.fromString(FLYING_WRITE),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(UUID.fromString(FLYING_NOTIFY),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        notify.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"),
            BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(notify)
        shadowOf(gatt).notifyConnection(device.address)

        writeValueByJs(_uA<Number>(1, 127, 255, 300), callback("writeValue success"), callback("writeValue fail"))
        println("drone received on FFF3: " + shadowOf(gatt).latestWrittenBytes.joinToString { (it.toInt() and 255).toString() })

        notify.setValue(byteArrayOf(0x10, 0x7F, 0x80.toByte(), 0xFF.toByte()))
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify)

        disconnectDeviceByJs()
        println("disconnected")
    }
}
