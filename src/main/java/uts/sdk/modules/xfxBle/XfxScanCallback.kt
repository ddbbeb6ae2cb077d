/*
 * Keeps only scan results whose name contains "flying" in any letter case. It records each match
 * in scannedDevices by address, overwriting any earlier entry, and forwards it to deviceCallback.
 * Scan failures reach scanFailure with the error code appended.
 */
package uts.sdk.modules.xfxBle

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import io.dcloud.uts.UTSError
import io.dcloud.uts.includes
import io.dcloud.uts.toLowerCase

open class XfxScanCallback : ScanCallback() {
  override fun onScanResult(callbackType: Int, result: ScanResult) {
    val device = result.getDevice();
    var name = result.getScanRecord()?.getDeviceName() ?: "";
    // An empty advertised name falls back to the device's name; a UTSError leaves it empty, so the
    // result is skipped.
    if (name.length == 0) {
      try {
        name = device.getName() ?: "";
      } catch (error: UTSError) {
        name = "";
      }
    }
    if (!name.toLowerCase().includes("flying")) {
      return;
    }
    val deviceId = device.getAddress();
    scannedDevices.put(deviceId, device);
    deviceCallback?.invoke(DeviceResult(deviceId, name, result.getRssi()));
  }
  
  override fun onScanFailed(errorCode: Int) {
    scanFailure?.invoke(ErrorResult("Android BLE 扫描失败，错误码：" + errorCode));
  }
}
