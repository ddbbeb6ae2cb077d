/*
 * Drives each job of the plug-in once through its ByJs entry points, with the fixture's shadowed
 * adapter, scanner and GATT playing the drone. Each test records callback arguments with Recorder
 * and checks what reaches JavaScript and what reaches the shadows, such as written bytes, a closed
 * GATT or the scan callbacks left. The connection tests build on connect(), which scans, waits out
 * the 350 ms delay and brings the link up with the FFF0 service.
 */
package uts.sdk.modules.xfxBle

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import io.dcloud.uts._uA
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test a job, through the ByJs entries. */
class JobsTest : BleFixture() {
    @Test
    fun initializeBluetoothSucceedsWhenBluetoothIsOn() {
        val success = Recorder()
        // No grant() is made here, so this success shows that initializing with Bluetooth on does
        // not wait on the nearby-device permissions.
        initializeBluetoothByJs(success, Recorder())
        assertEquals(1, success.results.size)
    }

    @Test
    fun startScanReportsFlyingDevicesWithoutAskingWhenGranted() {
        grant()
        val onDevice = Recorder()
        val success = Recorder()
        startScanByJs(onDevice, success, Recorder())
        assertEquals(1, success.results.size)
        // Both permissions are already granted, so no request goes to the page; a null last
        // request shows the scan started without asking.
        assertNull(shadowOf(activity).lastRequestedPermission)
        hit(DRONE, "Flying-1")
        val device = onDevice.results.single() as DeviceResult
        // -60 is the RSSI that hit() puts into every ScanResult, and the name comes from the
        // advertisement record, because no device name was set.
        assertEquals(listOf(DRONE, "Flying-1", -60), listOf(device.deviceId, device.name, device.RSSI))
    }

    @Test
    fun stopScanStopsTheScan() {
        // Called before any scan exists, so stopping must be harmless when nothing is running.
        stopScanByJs()
        grant()
        startScanByJs(Recorder(), Recorder(), Recorder())
        stopScanByJs()
        // The shadow scanner keeps one callback per running scan, so an empty list means the stop
        // reached the scanner.
        assertTrue(scanCallbacks().isEmpty())
    }

    @Test
    fun connectDeviceOpensTheGattAfter350MsAndReportsTheProfile() {
        val success = Recorder()
        requestConnect(success)
        // Asking to connect ends the scan that requestConnect started.
        assertTrue(scanCallbacks().isEmpty())
        val device = bluetooth.getRemoteDevice(DRONE)
        // One millisecond before the delay ends no GATT is open; the next millisecond opens
        // exactly one.
        idle(349)
        assertTrue(shadowOf(device).bluetoothGatts.isEmpty())
        idle(1)
        bringUp(shadowOf(device).bluetoothGatts.single())
        val profile = success.results.single() as ProfileResult
        assertEquals(listOf("flying-man", FLYING_SERVICE, FLYING_WRITE, FLYING_NOTIFY),
            listOf(profile.protocol, profile.serviceId, profile.writeId, profile.notifyId))
    }

    @Test
    fun disconnectDeviceClosesTheGatt() {
        val gatt = connect()
        disconnectDeviceByJs()
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun writeValueWritesTheLow8BitsToFff3WithoutResponse() {
        val gatt = connect()
        val success = Recorder()
        writeValueByJs(_uA<Number>(1, 255, 300), success, Recorder())
        assertEquals(1, success.results.size)
        // Only the low 8 bits of each number are sent: 255 is 0xFF, which a signed byte shows as
        // -1, and 300 minus 256 is 44.
        assertArrayEquals(byteArrayOf(1, -1, 44), shadowOf(gatt).latestWrittenBytes)
        val write = gatt.getService(UUID.fromString(FLYING_SERVICE)).getCharacteristic(UUID.fromString(FLYING_WRITE))
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, write.writeType)
    }

    @Test
    fun onValueChangeHearsFff4OnlyAfterSwitchingItOn() {
        val values = Recorder()
        // The listener is registered before connecting, so it must still be in place when the link
        // comes up.
        onValueChangeByJs(values)
        val gatt = connect()
        // The client configuration descriptor of FFF4 was written last.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        val service = gatt.getService(UUID.fromString(FLYING_SERVICE))
        val other = service.getCharacteristic(UUID.fromString(FLYING_WRITE))
        other.setValue(byteArrayOf(9))
        // A change on FFF3 must not reach the listener; only the FFF4 change below does.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, other)
        val notify = service.getCharacteristic(UUID.fromString(FLYING_NOTIFY))
        notify.setValue(byteArrayOf(0, 127, -128, -1))
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify)
        // Signed bytes arrive unsigned: -128 becomes 128 and -1 becomes 255, while 0 and 127 stay
        // as they are.
        assertEquals(listOf(_uA(0, 127, 128, 255)), values.results)
    }

    @Test
    fun onConnectionChangeReportsLinkUpAndDrop() {
        val changes = Recorder()
        onConnectionChangeByJs(changes)
        connect()
        // Status 0 with a disconnected state after a good link reports false, following the true
        // from bringUp.
        shadowOf(bluetooth.getRemoteDevice(DRONE)).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(listOf(true, false), changes.results)
    }
}
