/*
 * Drives Android Bluetooth LE scanning, connecting and writing for JavaScript callers, keeping all
 * state in top-level variables shared by every call. Each public action first secures runtime
 * permissions for scanning or connecting, rechecking the granted state on timers, and then runs
 * its AfterPermission worker. Connecting looks the device id up in scannedDevices, which each scan
 * start clears. A pending connect's success and failure callbacks are stored together and cleared
 * by whichever of succeedPendingConnect or failPendingConnect runs first. connectionGeneration
 * makes delayed connect work from an outdated attempt return without effect.
 */
package uts.sdk.modules.xfxBle

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.LocationManager
import android.os.Build

import io.dcloud.uts.numberEquals
import io.dcloud.uts.includes
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.setTimeout

import java.util.HashMap

val FLYING_NOTIFY: String = "0000FFF4-0000-1000-8000-00805F9B34FB"
val FLYING_SERVICE: String = "0000FFF0-0000-1000-8000-00805F9B34FB"
val FLYING_WRITE: String = "0000FFF3-0000-1000-8000-00805F9B34FB"
// Delay between stopping the scan and calling connectGatt.
val CONNECT_AFTER_SCAN_DELAY_MS: Number = 350
val PERMISSION_RECHECK_DELAY_MS: Number = 400
val PERMISSION_RECHECK_ATTEMPTS: Int = 4

/**
 * Keyed by the deviceId string that connectDeviceAfterPermission receives; cleared only when a
 * scan starts, so an id from an earlier scan may no longer be found.
 */
val scannedDevices = HashMap<String, BluetoothDevice>()
/**
 * Stored only once connectGatt returns for the current attempt; clearGatt nulls it together with
 * both characteristics.
 */
var activeGatt: BluetoothGatt? = null
/**
 * Filled by getAdapter on its first successful lookup and reused afterwards.
 */
@JvmField
var adapter: BluetoothAdapter? = null
/**
 * writeValue refuses to write unless both this and activeGatt are non-null.
 */
var writeCharacteristic: BluetoothGattCharacteristic? = null
var notifyCharacteristic: BluetoothGattCharacteristic? = null
/**
 * deviceCallback and scanFailure are replaced on every scan start, so only the latest scan's
 * callbacks are kept.
 */
var deviceCallback: ((DeviceResult) -> Unit)? = null
var scanFailure: ((ErrorResult) -> Unit)? = null
var valueCallback: ((UTSArray<Number>) -> Unit)? = null
var connectionCallback: ((Boolean) -> Unit)? = null
/**
 * Holds the callbacks of at most one pending connect; a new connect overwrites them.
 */
var connectSuccess: ((ProfileResult) -> Unit)? = null
var connectFailure: ((ErrorResult) -> Unit)? = null
// Bumped on every connect or disconnect; delayed work for an older attempt is ignored.
var connectionGeneration: Int = 0

val scanCallback = XfxScanCallback()

/**
 * True only when the device runs Android 12 (API 31) or newer and the app also targets 31 or
 * newer. A missing context gives target 0 and so the legacy path; for example, a device on API 33
 * with target 30 gets false and uses location permissions.
 */
fun usesModernBluetoothPermissions(): Boolean {
	val context = UTSAndroid.getAppContext()
	val targetSdkVersion = context?.applicationInfo?.targetSdkVersion ?: 0
	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && targetSdkVersion >= Build.VERSION_CODES.S
}

/**
 * Below API 23 there are no runtime permissions, and the empty result makes ensureScanPermissions
 * succeed at once.
 */
fun requiredScanPermissions(): UTSArray<String> {
	if (usesModernBluetoothPermissions()) {
		return _uA(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
	}
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		return _uA(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
	}
	return UTSArray()
}

/**
 * Only the legacy path on API 23+ needs the location switch, so every other case returns true.
 * Without a context it returns false. API 28+ asks isLocationEnabled; older versions accept either
 * the GPS or the network provider.
 */
fun legacyLocationEnabled(): Boolean {
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || usesModernBluetoothPermissions()) return true
	val context = UTSAndroid.getAppContext() ?: return false
	val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
	return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
		locationManager.isLocationEnabled()
	} else {
		locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
			locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
	}
}

/**
 * Checks the location switch and whether the adapter is enabled, but requests no permissions.
 * Errors raised by getAdapter, such as no context or no Bluetooth, reach fail through
 * errorMessage.
 */
fun continueInitialize(success: () -> Unit, fail: (ErrorResult) -> Unit) {
	try {
		if (!legacyLocationEnabled()) {
			fail(ErrorResult("请先打开手机定位服务，Android 旧版蓝牙扫描需要定位开关"))
			return
		}
		if (!getAdapter().isEnabled()) throw UTSError("蓝牙未打开")
		success()
	} catch (e: UTSError) {
		fail(ErrorResult(errorMessage(e)))
	}
}

/**
 * Returns the first missing permission name, "" when none is missing, or the sentinel
 * "ACTIVITY_CONTEXT" when there is no activity. The legacy path checks only fine location, even
 * though coarse location is requested as well.
 */
fun missingScanPermission(): String {
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return ""
	val activity = UTSAndroid.getUniActivity()
		?: return "ACTIVITY_CONTEXT"
	if (usesModernBluetoothPermissions()) {
		if (!UTSAndroid.checkSystemPermissionGranted(activity, _uA(Manifest.permission.BLUETOOTH_SCAN))) {
			return Manifest.permission.BLUETOOTH_SCAN
		}
		if (!UTSAndroid.checkSystemPermissionGranted(activity, _uA(Manifest.permission.BLUETOOTH_CONNECT))) {
			return Manifest.permission.BLUETOOTH_CONNECT
		}
		return ""
	}
	if (!UTSAndroid.checkSystemPermissionGranted(activity, _uA(Manifest.permission.ACCESS_FINE_LOCATION))) {
		return Manifest.permission.ACCESS_FINE_LOCATION
	}
	return ""
}

/**
 * Only the modern path needs a runtime connect permission, so the legacy path always reports "".
 */
fun missingConnectPermission(): String {
	if (!usesModernBluetoothPermissions()) return ""
	val activity = UTSAndroid.getUniActivity()
		?: return "ACTIVITY_CONTEXT"
	if (!UTSAndroid.checkSystemPermissionGranted(activity, _uA(Manifest.permission.BLUETOOTH_CONNECT))) {
		return Manifest.permission.BLUETOOTH_CONNECT
	}
	return ""
}

/**
 * Picks the message from the sentinel or the permission name; the permanentlyDenied flag only
 * changes the wording, and an unknown value gets the generic message.
 */
fun permissionErrorMessage(missing: String, permanentlyDenied: Boolean): String {
	if (missing == "ACTIVITY_CONTEXT") return "Android 页面上下文不可用，无法申请蓝牙权限"
	if (missing == Manifest.permission.BLUETOOTH_SCAN || missing == Manifest.permission.BLUETOOTH_CONNECT) {
		return if (permanentlyDenied) {
			"附近设备权限已被永久拒绝，请到系统设置的 XFX 权限中开启附近设备（" + missing + "）"
		} else {
			"请允许 XFX 使用附近设备权限，否则无法搜索和连接无人机（" + missing + "）"
		}
	}
	if (missing == Manifest.permission.ACCESS_FINE_LOCATION) {
		return if (permanentlyDenied) {
			"精确位置权限已被永久拒绝，请到系统设置的 XFX 权限中开启精确位置（ACCESS_FINE_LOCATION）"
		} else {
			"请允许 XFX 使用精确位置权限，否则旧版 Android 无法搜索无人机（ACCESS_FINE_LOCATION）"
		}
	}
	return "请允许 XFX 使用蓝牙所需权限"
}

/**
 * Polls until the permission shows as granted or the attempts run out. With the defaults, after
 * the request callback's first 400 ms wait, checks run at about 400, 800, 1200 and 1600 ms, and
 * the fourth still-missing result calls fail.
 */
fun verifyScanPermissionAfterRequest(
	success: () -> Unit,
	fail: (ErrorResult) -> Unit,
	permanentlyDenied: Boolean = false,
	attemptsLeft: Int = PERMISSION_RECHECK_ATTEMPTS
) {
	val missing = missingScanPermission()
	if (!missing.isEmpty()) {
		if (attemptsLeft > 1) {
			setTimeout(fun(){
				verifyScanPermissionAfterRequest(success, fail, permanentlyDenied, attemptsLeft - 1)
			}, PERMISSION_RECHECK_DELAY_MS)
		} else {
			fail(ErrorResult(permissionErrorMessage(missing, permanentlyDenied)))
		}
		return
	}
	success()
}

/**
 * Skips the system dialog when nothing is required or everything is already granted. The grant and
 * deny callbacks both lead to the same delayed recheck, so a deny callback can still end in
 * success if the recheck finds the permission granted; denied only affects the message text.
 */
fun ensureScanPermissions(success: () -> Unit, fail: (ErrorResult) -> Unit) {
	val requiredPermissions = requiredScanPermissions()
	if (numberEquals(requiredPermissions.length, 0)) {
		success()
		return
	}
	val activity = UTSAndroid.getUniActivity()
		?: return fail(ErrorResult("Android 页面上下文不可用，无法申请蓝牙权限"))
	if (missingScanPermission().isEmpty()) {
		success()
		return
	}
	UTSAndroid.requestSystemPermission(
		activity,
		requiredPermissions,
		{ _: Boolean, _: UTSArray<String> ->
			// The granted state is checked again after a short delay.
			setTimeout(fun(){
				verifyScanPermissionAfterRequest(success, fail)
			}, PERMISSION_RECHECK_DELAY_MS)
		},
		{ denied: Boolean, _: UTSArray<String> ->
			setTimeout(fun(){
				verifyScanPermissionAfterRequest(success, fail, denied)
			}, PERMISSION_RECHECK_DELAY_MS)
		}
	)
}

/**
 * Same polling scheme as verifyScanPermissionAfterRequest, but it checks only BLUETOOTH_CONNECT.
 */
fun verifyConnectPermissionAfterRequest(
	success: () -> Unit,
	fail: (ErrorResult) -> Unit,
	permanentlyDenied: Boolean = false,
	attemptsLeft: Int = PERMISSION_RECHECK_ATTEMPTS
) {
	val missing = missingConnectPermission()
	if (!missing.isEmpty()) {
		if (attemptsLeft > 1) {
			setTimeout(fun(){
				verifyConnectPermissionAfterRequest(success, fail, permanentlyDenied, attemptsLeft - 1)
			}, PERMISSION_RECHECK_DELAY_MS)
		} else {
			fail(ErrorResult(permissionErrorMessage(missing, permanentlyDenied)))
		}
		return
	}
	success()
}

/**
 * The legacy path needs no runtime connect permission, so it succeeds at once.
 */
fun ensureConnectPermission(success: () -> Unit, fail: (ErrorResult) -> Unit) {
	if (!usesModernBluetoothPermissions()) {
		success()
		return
	}
	val activity = UTSAndroid.getUniActivity()
		?: return fail(ErrorResult("Android 页面上下文不可用，无法申请蓝牙权限"))
	if (missingConnectPermission().isEmpty()) {
		success()
		return
	}
	val permissions = _uA(Manifest.permission.BLUETOOTH_CONNECT)
	UTSAndroid.requestSystemPermission(
		activity,
		permissions,
		{ _: Boolean, _: UTSArray<String> ->
			setTimeout(fun(){
				verifyConnectPermissionAfterRequest(success, fail)
			}, PERMISSION_RECHECK_DELAY_MS)
		},
		{ denied: Boolean, _: UTSArray<String> ->
			setTimeout(fun(){
				verifyConnectPermissionAfterRequest(success, fail, denied)
			}, PERMISSION_RECHECK_DELAY_MS)
		}
	)
}

/**
 * Falls back to a generic message when the error has none.
 */
fun errorMessage(error: UTSError): String {
	return if (error.message == null) "Android BLE 操作失败" else error.message!!
}

/**
 * Caches only a non-null adapter, so a failed lookup is tried again on the next call. It throws
 * UTSError when there is no context or no adapter.
 */
fun getAdapter(): BluetoothAdapter {
	val currentAdapter = adapter
	if (currentAdapter != null) return currentAdapter
	val context = UTSAndroid.getAppContext() ?: throw UTSError("Android 应用上下文不可用")
	val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
	return manager.getAdapter()?.also{ adapter = it } ?: throw UTSError("当前设备不支持蓝牙")
}

/**
 * Shared state is nulled before disconnect and close, so other code sees no active connection from
 * this point on. With close=false the references are only dropped and the connection is left open.
 */
@SuppressLint("MissingPermission")
fun clearGatt(close: Boolean = true) {
	val gatt = activeGatt
	activeGatt = null
	writeCharacteristic = null
	notifyCharacteristic = null
	if (gatt != null && close) {
		try { gatt.disconnect() } catch (e: UTSError) {}
		try { gatt.close() } catch (e: UTSError) {}
	}
}

/**
 * Copies the callback and clears both fields before invoking it, so a second call does nothing and
 * the callback may start a new connect without its state being wiped.
 */
fun failPendingConnect(message: String) {
	val failure = connectFailure
	connectSuccess = null
	connectFailure = null
	failure?.invoke(ErrorResult(message))
}

/**
 * Same copy-then-clear order as failPendingConnect.
 */
fun succeedPendingConnect(profile: ProfileResult) {
	val success = connectSuccess
	connectSuccess = null
	connectFailure = null
	success?.invoke(profile)
}

/**
 * Checks permissions again but never requests them. Any earlier scan using the same callback is
 * stopped before the cache is cleared. The scan uses no filters and low-latency mode. success
 * means startScan returned, not that a device was found.
 */
@SuppressLint("MissingPermission")
fun startScanAfterPermission(
	onDevice: (DeviceResult) -> Unit,
	success: () -> Unit,
	fail: (ErrorResult) -> Unit
) {
	try {
		val missing = missingScanPermission()
		if (missing.length > 0) {
			return fail(ErrorResult(permissionErrorMessage(missing, false)))
		}
		if (!legacyLocationEnabled()) throw UTSError("请先打开手机定位服务，Android 旧版蓝牙扫描需要定位开关")
		val currentAdapter = getAdapter()
		if (!currentAdapter.isEnabled()) throw UTSError("蓝牙未打开")
		val scanner = currentAdapter.getBluetoothLeScanner() ?: throw UTSError("蓝牙扫描器不可用")
		try { scanner.stopScan(scanCallback) } catch (e: Throwable) {}
		scannedDevices.clear()
		deviceCallback = onDevice
		scanFailure = fail
		scanner.startScan(
			null,
			ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
			scanCallback
		)
		success()
	} catch (e: UTSError) {
		val message = e.message ?: ""
		// Messages that mention BLUETOOTH_SCAN or SecurityException become a hint to retry or to
		// toggle Bluetooth off and on.
		if (message.includes("BLUETOOTH_SCAN") || message.includes("SecurityException")) {
			fail(ErrorResult("系统蓝牙服务尚未接受附近设备授权，请稍后重试；如仍失败，请关闭并重新打开蓝牙"))
		} else {
			fail(ErrorResult(if (message.length > 0) message else "Android BLE 扫描失败"))
		}
	}
}

/**
 * Stops scanning, finds the cached device and takes a new generation number. It closes any
 * previous connection, stores the callbacks, and after 350 ms calls connectGatt with autoConnect
 * false and an XfxGattCallback tagged with the attempt id. This function never reports success
 * itself.
 */
@SuppressLint("MissingPermission")
fun connectDeviceAfterPermission(
	deviceId: String,
	success: (ProfileResult) -> Unit,
	fail: (ErrorResult) -> Unit
) {
	try {
		stopScan()
		// A cache miss fails directly, before the generation, the earlier connection or the
		// pending callbacks are touched.
		val device = scannedDevices.get(deviceId) ?: return fail(ErrorResult("该设备的扫描缓存已失效，请重新扫描后点击连接"))
		// A disconnect or a newer connect during the 350 ms delay changes connectionGeneration,
		// and the timer then returns without connecting.
		val attemptId = ++connectionGeneration
		clearGatt()
		connectSuccess = success
		connectFailure = fail
		val context = UTSAndroid.getAppContext() ?: throw UTSError("Android 应用上下文不可用")
		setTimeout(fun(){
			if (attemptId != connectionGeneration) return
			try {
				val gatt = device.connectGatt(context, false, XfxGattCallback(attemptId))
					?: throw UTSError("createBLEConnection:fail connectGatt returned null")
				// If the attempt became outdated, or another connection was stored while
				// connectGatt ran, the new handle is closed instead of stored, unless it is that
				// same stored object.
				if (attemptId != connectionGeneration || activeGatt != null) {
					if (gatt != activeGatt) {
						try { gatt.close() } catch (e: UTSError) {}
					}
					return
				}
				activeGatt = gatt
			} catch (e: UTSError) {
				// A failure from an outdated attempt is ignored, so it cannot clear a newer
				// attempt's connection or callbacks.
				if (attemptId != connectionGeneration) return
				clearGatt()
				failPendingConnect(errorMessage(e))
			}
		}, CONNECT_AFTER_SCAN_DELAY_MS)
	} catch (e: UTSError) {
		clearGatt()
		failPendingConnect(errorMessage(e))
	}
}

fun initializeBluetooth(success: () -> Unit, fail: (ErrorResult) -> Unit) {
	continueInitialize(success, fail)
}

fun startScan(
	onDevice: (DeviceResult) -> Unit,
	success: () -> Unit,
	fail: (ErrorResult) -> Unit
) {
	ensureScanPermissions(fun() {
		startScanAfterPermission(onDevice, success, fail)
	}, fail)
}

/**
 * Every Throwable is swallowed, including a missing adapter, so stopping is always silent.
 */
fun stopScan() {
	try { getAdapter().getBluetoothLeScanner()?.stopScan(scanCallback) } catch (e: Throwable) {}
}

fun connectDevice(deviceId: String, success: (ProfileResult) -> Unit, fail: (ErrorResult) -> Unit) {
	ensureConnectPermission(fun() {
		connectDeviceAfterPermission(deviceId, success, fail)
	}, fail)
}

/**
 * Incrementing the generation cancels any delayed connectGatt still waiting. A pending connect
 * fails with a cancellation message.
 */
fun disconnectDevice() {
	connectionGeneration++
	clearGatt()
	failPendingConnect("连接已取消")
}

/**
 * Each number is narrowed with toByte, which keeps the low 8 bits: 255 becomes byte -1 (0xFF) and
 * 256 becomes 0. The write uses no-response mode, and success only means the system accepted the
 * write request.
 */
fun writeValue(value: UTSArray<Number>, success: () -> Unit, fail: (ErrorResult) -> Unit) {
	try {
		val gatt = activeGatt
		val characteristic = writeCharacteristic ?: throw UTSError("无人机尚未连接")
		if (gatt == null) throw UTSError("无人机尚未连接")
		val bytes = ByteArray(value.length.toInt())
		for (index in 0 until value.length.toInt()) bytes[index] = value[index].toByte()
		@Suppress("DEPRECATION")
		characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
		@Suppress("DEPRECATION")
		characteristic.value = bytes
		@Suppress("DEPRECATION")
		if (!gatt.writeCharacteristic(characteristic)) throw UTSError("FFF3 写入未被蓝牙系统接受")
		success()
	} catch (e: UTSError) {
		fail(ErrorResult(errorMessage(e)))
	}
}

/**
 * Only one listener is kept; each call replaces the previous one.
 */
fun onValueChange(callback: (UTSArray<Number>) -> Unit) {
	valueCallback = callback
}

/**
 * Only one connection listener is kept; each call replaces the previous one.
 */
fun onConnectionChange(callback: (Boolean) -> Unit) {
	connectionCallback = callback
}

/** Public entry used by JavaScript callers. */
fun initializeBluetoothByJs(success: UTSCallback, fail: UTSCallback) {
	// fnJS is filled only when empty, so a UTSCallback reused across calls keeps one wrapper
	// lambda. The casts below rely on fnJS holding the function type that the Kotlin function
	// expects.
	if (success.fnJS == null) {
		success.fnJS = fun() { success.invoke() }
	}
	if (fail.fnJS == null) {
		fail.fnJS = fun(result: ErrorResult) { fail.invoke(result) }
	}
	initializeBluetooth(success.fnJS as () -> Unit, fail.fnJS as (ErrorResult) -> Unit)
}

/** Public entry used by JavaScript callers. */
fun startScanByJs(onDevice: UTSCallback, success: UTSCallback, fail: UTSCallback) {
	// Same fnJS wrapping as initializeBluetoothByJs, applied to each of the three scan callbacks.
	if (onDevice.fnJS == null) {
		onDevice.fnJS = fun(result: DeviceResult) { onDevice.invoke(result) }
	}
	if (success.fnJS == null) {
		success.fnJS = fun() { success.invoke() }
	}
	if (fail.fnJS == null) {
		fail.fnJS = fun(result: ErrorResult) { fail.invoke(result) }
	}
	startScan(onDevice.fnJS as (DeviceResult) -> Unit, success.fnJS as () -> Unit, fail.fnJS as (ErrorResult) -> Unit)
}

/** Public entry used by JavaScript callers. */
fun stopScanByJs() {
	stopScan()
}

/** Public entry used by JavaScript callers. */
fun connectDeviceByJs(deviceId: String, success: UTSCallback, fail: UTSCallback) {
	if (success.fnJS == null) {
		// The success wrapper takes a ProfileResult, matching what connectDevice passes to
		// success.
		success.fnJS = fun(result: ProfileResult) { success.invoke(result) }
	}
	if (fail.fnJS == null) {
		fail.fnJS = fun(result: ErrorResult) { fail.invoke(result) }
	}
	connectDevice(deviceId, success.fnJS as (ProfileResult) -> Unit, fail.fnJS as (ErrorResult) -> Unit)
}

/** Public entry used by JavaScript callers. */
fun disconnectDeviceByJs() {
	disconnectDevice()
}

/** Public entry used by JavaScript callers. */
fun writeValueByJs(value: UTSArray<Number>, success: UTSCallback, fail: UTSCallback) {
	if (success.fnJS == null) {
		success.fnJS = fun() { success.invoke() }
	}
	if (fail.fnJS == null) {
		fail.fnJS = fun(result: ErrorResult) { fail.invoke(result) }
	}
	writeValue(value, success.fnJS as () -> Unit, fail.fnJS as (ErrorResult) -> Unit)
}

/** Public entry used by JavaScript callers. */
fun onValueChangeByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		// Registering here replaces the previous value listener, because onValueChange keeps only
		// one.
		callback.fnJS = fun(bytes: UTSArray<Number>) { callback.invoke(bytes) }
	}
	onValueChange(callback.fnJS as (UTSArray<Number>) -> Unit)
}

/** Public entry used by JavaScript callers. */
fun onConnectionChangeByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(connected: Boolean) { callback.invoke(connected) }
	}
	onConnectionChange(callback.fnJS as (Boolean) -> Unit)
}
