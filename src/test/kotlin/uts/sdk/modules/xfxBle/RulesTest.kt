/*
 * Checks the permission, precondition and failure branches behind the jobs, each through the ByJs
 * entries and the fixture's shadows. Permission tests steer the outcome with grant(), the target
 * SDK and the shadowed rationale flag, then advance the main looper to the moments when the
 * plug-in rechecks. The other tests break the connect path at each step: no page, Bluetooth off, a
 * scan error, a stale scan cache, a service without FFF3, a bad GATT status, a cancel during the
 * 350 ms wait and a refused write. Each failure is read through Recorder.error(), which needs
 * exactly one ErrorResult.
 */
package uts.sdk.modules.xfxBle

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.location.LocationManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : BleFixture() {
    @Test
    fun refusedScanPermissionsAreRequestedRecheckedAndReported() {
        val fail = Recorder()
        // Nothing is granted, so the page is asked for both nearby-device permissions; with no
        // rationale shown, requestSystemPermission reports the denial as permanent.
        startScanByJs(Recorder(), Recorder(), fail)
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Rechecked four times, 400 ms apart, after the first 400 ms.
        idle(1599)
        assertTrue(fail.results.isEmpty())
        idle(1)
        // Permanent denial gives the message that sends the user to system settings, naming
        // BLUETOOTH_SCAN.
        assertEquals("附近设备权限已被永久拒绝，请到系统设置的 XFX 权限中开启附近设备（android.permission.BLUETOOTH_SCAN）", fail.error())

        grant(Manifest.permission.BLUETOOTH_SCAN)
        // Now only BLUETOOTH_CONNECT is denied, and its rationale flag makes the denial not
        // permanent, so the plain request message naming it is expected.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true)
        val failAgain = Recorder()
        startScanByJs(Recorder(), Recorder(), failAgain)
        idle(1600)
        assertEquals("请允许 XFX 使用附近设备权限，否则无法搜索和连接无人机（android.permission.BLUETOOTH_CONNECT）", failAgain.error())

        val success = Recorder()
        startScanByJs(Recorder(), success, Recorder())
        idle(800)
        // The grant comes at 800 ms, inside the 1600 ms recheck window, so a later recheck finds
        // both permissions and the scan starts.
        grant()
        idle(800)
        assertEquals(1, success.results.size)
        // The two failed attempts left no scan behind; only the third scan runs.
        assertEquals(1, scanCallbacks().size)
    }

    @Test
    fun legacyRulesNeedLocationPermissionAndTheLocationSwitch() {
        // Target SDK 30 switches to the legacy rules, which ask for location permissions in place
        // of the nearby-device ones.
        app.applicationInfo.targetSdkVersion = 30
        val fail = Recorder()
        startScanByJs(Recorder(), Recorder(), fail)
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        idle(1600)
        assertTrue(fail.error().endsWith("（ACCESS_FINE_LOCATION）"))

        // Fine location alone gets past the permission check, so the location switch is the next
        // thing to fail, for initialize and scan alike.
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        val initializeFail = Recorder()
        initializeBluetoothByJs(Recorder(), initializeFail)
        val scanFail = Recorder()
        startScanByJs(Recorder(), Recorder(), scanFail)
        val message = "请先打开手机定位服务，Android 旧版蓝牙扫描需要定位开关"
        assertEquals(listOf(message, message), listOf(initializeFail.error(), scanFail.error()))
    }

    @Test
    fun noPageOrBluetoothOffFails() {
        grant()
        // Permissions are granted and Bluetooth is off, so both entries fail on the adapter state.
        shadowOf(bluetooth).setEnabled(false)
        val initializeFail = Recorder()
        initializeBluetoothByJs(Recorder(), initializeFail)
        val scanFail = Recorder()
        startScanByJs(Recorder(), Recorder(), scanFail)
        assertEquals(listOf("蓝牙未打开", "蓝牙未打开"), listOf(initializeFail.error(), scanFail.error()))

        // With the page gone and Bluetooth still off, the page message wins, so the page is
        // checked before the adapter; connect needs the page as well.
        UTSAndroid.attach(app, null)
        val noPageScan = Recorder()
        startScanByJs(Recorder(), Recorder(), noPageScan)
        val noPageConnect = Recorder()
        connectDeviceByJs(DRONE, Recorder(), noPageConnect)
        val message = "Android 页面上下文不可用，无法申请蓝牙权限"
        assertEquals(listOf(message, message), listOf(noPageScan.error(), noPageConnect.error()))
    }

    @Test
    fun scanFiltersNamesFailsWithTheCodeAndANewScanForgetsDevices() {
        grant()
        val onDevice = Recorder()
        val fail = Recorder()
        startScanByJs(onDevice, Recorder(), fail)
        // Hit 1 advertises "Speaker" under a device named "flying" and is dropped, so a present
        // advertised name decides; hit 2 has no advertisement and passes on its device name.
        // Matching ignores case, as hits 2 and 4 show, and hit 3 lacks the word.
        hit("00:00:00:00:00:01", "Speaker", "flying")
        hit("00:00:00:00:00:02", null, "my FLYING drone")
        hit("00:00:00:00:00:03", null, "drone")
        hit("00:00:00:00:00:04", "fLyInG")
        assertEquals(listOf("my FLYING drone", "fLyInG"), onDevice.results.map { (it as DeviceResult).name })
        // The scanner's error code, here 2, is carried into the message.
        scanCallbacks().single().onScanFailed(2)
        assertEquals("Android BLE 扫描失败，错误码：2", fail.error())

        // A new scan forgets the devices seen before, so the address of hit 4 can no longer be
        // connected.
        startScanByJs(Recorder(), Recorder(), Recorder())
        val connectFail = Recorder()
        connectDeviceByJs("00:00:00:00:00:04", Recorder(), connectFail)
        assertEquals("该设备的扫描缓存已失效，请重新扫描后点击连接", connectFail.error())
    }

    @Test
    fun aDeviceWithoutFff3FailsAndNotifyIsOptional() {
        val fail = Recorder()
        val gatt = startConnect(fail = fail)
        // Without FFF3 the connect fails and the GATT it opened is closed.
        shadowOf(gatt).addDiscoverableService(droneService(write = false))
        shadowOf(gatt).notifyConnection(DRONE)
        assertEquals("该设备不包含旧款 AT66 所需的 FFF0/FFF3 服务", fail.error())
        assertTrue(shadowOf(gatt).isClosed)

        val success = Recorder()
        // Without FFF4 the connect still succeeds and reports an empty notifyId.
        connect(success, droneService(notify = false))
        assertEquals("", (success.results.single() as ProfileResult).notifyId)
    }

    @Test
    fun aFailedConnectReportsItsStatusAndALaterFailureTheLinkDown() {
        val changes = Recorder()
        onConnectionChangeByJs(changes)
        val fail = Recorder()
        startConnect(fail = fail)
        val device = shadowOf(bluetooth.getRemoteDevice(DRONE))
        // Status 133 before the link came up fails the connect with that status, and no connection
        // change is reported.
        device.simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals("createBLEConnection:fail connect fail.status:133", fail.error())
        assertTrue(changes.results.isEmpty())

        connect()
        // The same status after a good link is reported as the link going down.
        device.simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(listOf(true, false), changes.results)
    }

    @Test
    fun disconnectDuringTheWaitCancelsTheConnect() {
        val fail = Recorder()
        requestConnect(fail = fail)
        idle(100)
        // Disconnecting at 100 ms, inside the 350 ms wait, fails the pending connect, and the
        // timer that fires later opens no GATT.
        disconnectDeviceByJs()
        assertEquals("连接已取消", fail.error())
        idle(350)
        assertTrue(shadowOf(bluetooth.getRemoteDevice(DRONE)).bluetoothGatts.isEmpty())
    }

    @Test
    fun writeFailsWhenNotConnectedOrRefused() {
        val notConnected = Recorder()
        // With no connection the write fails at once.
        writeValueByJs(_uA<Number>(1), Recorder(), notConnected)
        assertEquals("无人机尚未连接", notConnected.error())

        val gatt = connect()
        // The shadow GATT now refuses writes, so the write is reported as not accepted.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
        val refused = Recorder()
        writeValueByJs(_uA<Number>(1), Recorder(), refused)
        assertEquals("FFF3 写入未被蓝牙系统接受", refused.error())
    }
}
