package uts.sdk.modules.xfxBle

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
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
import java.time.Duration
import java.util.UUID
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val DRONE = "00:11:22:33:44:55"

/** A JavaScript callback as the runtime hands it in; it keeps the first argument of each call. */
class Recorder : UTSCallback() {
    val results = ArrayList<Any?>()

    override fun invoke(vararg args: Any?) {
        results.add(args.firstOrNull())
    }

    fun error(): String = (results.single() as ErrorResult).errMsg
}

/** The runtime (a page and the app context handed to UTSAndroid) and the drone, played through the shadows. */
@RunWith(RobolectricTestRunner::class)
abstract class BleFixture {
    lateinit var app: Application
    lateinit var activity: Activity
    lateinit var bluetooth: BluetoothAdapter

    @Before
    fun startRuntime() {
        // Module state in Index.kt outlives a test.
        adapter = null
        activeGatt = null
        writeCharacteristic = null
        notifyCharacteristic = null
        valueCallback = null
        connectionCallback = null
        connectSuccess = null
        connectFailure = null
        scannedDevices.clear()
        app = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.attach(app, activity)
        bluetooth = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(bluetooth).setEnabled(true)
    }

    fun grant(vararg permissions: String = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)) =
        shadowOf(app).grantPermissions(*permissions)

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun scanCallbacks() = shadowOf(bluetooth.bluetoothLeScanner).scanCallbacks

    /** One scan hit; advertised is the name in the advertisement, deviceName the device's own. */
    fun hit(address: String, advertised: String?, deviceName: String? = null) {
        val device = bluetooth.getRemoteDevice(address)
        if (deviceName != null) shadowOf(device).setName(deviceName)
        val record = advertised?.let { ScanRecord.parseFromBytes(byteArrayOf((it.length + 1).toByte(), 0x09) + it.toByteArray()) }
        scanCallbacks().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, record, -60, 0L)) }
    }

    fun droneService(write: Boolean = true, notify: Boolean = true): BluetoothGattService {
        val service = BluetoothGattService(UUID.fromString(FLYING_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        if (write) {
            service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(FLYING_WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        }
        if (notify) {
            val characteristic = BluetoothGattCharacteristic(UUID.fromString(FLYING_NOTIFY),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
            characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"),
                BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(characteristic)
        }
        return service
    }

    /** Scans, sees the drone and asks to connect to it. */
    fun requestConnect(success: Recorder = Recorder(), fail: Recorder = Recorder()) {
        grant()
        startScanByJs(Recorder(), Recorder(), Recorder())
        hit(DRONE, "Flying-1")
        connectDeviceByJs(DRONE, success, fail)
    }

    /** Starts connecting, and returns the GATT that opens 350 ms later. */
    fun startConnect(success: Recorder = Recorder(), fail: Recorder = Recorder()): BluetoothGatt {
        requestConnect(success, fail)
        idle(350)
        return shadowOf(bluetooth.getRemoteDevice(DRONE)).bluetoothGatts.last()
    }

    /** The drone on the other end of gatt offers service and brings the link up. */
    fun bringUp(gatt: BluetoothGatt, service: BluetoothGattService = droneService()) {
        shadowOf(gatt).addDiscoverableService(service)
        service.getCharacteristic(UUID.fromString(FLYING_NOTIFY))?.let { shadowOf(gatt).allowCharacteristicNotification(it) }
        shadowOf(gatt).notifyConnection(gatt.device.address)
    }

    /** Connects; the drone brings the link up and offers service. */
    fun connect(success: Recorder = Recorder(), service: BluetoothGattService = droneService()): BluetoothGatt {
        val gatt = startConnect(success)
        bringUp(gatt, service)
        return gatt
    }
}
