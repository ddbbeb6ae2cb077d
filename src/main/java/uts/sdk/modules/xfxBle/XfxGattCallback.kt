/*
 * Handles GATT events for one connection attempt, tagged with the generation number it was created
 * under. Every callback first passes isCurrent, which closes and drops events from a superseded
 * generation or from a GATT other than the active one. Control runs from the connected state
 * change to discoverServices to onServicesDiscovered, which stores the write and notify
 * characteristics, enables notifications and settles the pending connect with a ProfileResult.
 * Each failure increments connectionGeneration before clearGatt, so later callbacks from the old
 * GATT are rejected. Notification bytes reach valueCallback as unsigned numbers.
 */
package uts.sdk.modules.xfxBle

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.toUpperCase
import java.util.UUID

open class XfxGattCallback(private var callbackGeneration: Int) : BluetoothGattCallback() {
  // Stale or foreign GATT instances are closed and ignored
  private fun isCurrent(gatt: BluetoothGatt): Boolean {
    // Once connectionGeneration has moved past the value this callback was built with, every later
    // event from it closes its GATT and is dropped.
    if (callbackGeneration != connectionGeneration) {
      try {
        gatt.close();
      } catch (error: UTSError) {
      }
      return false;
    }
    // The first GATT seen while none is active is adopted; any other instance arriving afterwards
    // is closed.
    if (activeGatt == null) {
      activeGatt = gatt;
    }
    if (gatt == activeGatt) {
      return true;
    }
    try {
      gatt.close();
    } catch (error: UTSError) {
    }
    return false;
  }
  
  @SuppressLint("MissingPermission")
  override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
    if (!isCurrent(gatt)) {
      return;
    }
    if (status != BluetoothGatt.GATT_SUCCESS) {
      // 记录失败处理前是否存在待完成的连接请求
      val hadPendingConnect = connectFailure != null;
      // Incrementing first makes this callback stale, so further events from this GATT are closed
      // and ignored.
      connectionGeneration++;
      clearGatt();
      failPendingConnect("createBLEConnection:fail connect fail.status:" + status);
      // With no connect request pending, the loss is reported only through
      // connectionCallback(false).
      if (!hadPendingConnect) {
        connectionCallback?.invoke(false);
      }
    } else if (newState == BluetoothProfile.STATE_CONNECTED) {
      // The connected state is reported before discovery; the pending connect is settled later by
      // onServicesDiscovered or by a failure.
      connectionCallback?.invoke(true);
      // discoverServices returns false when discovery cannot start, and then no
      // onServicesDiscovered would follow, so the attempt is failed here.
      if (!gatt.discoverServices()) {
        connectionGeneration++;
        clearGatt();
        failPendingConnect("createBLEConnection:fail discover services could not start");
      }
    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
      val hadPendingConnect = connectFailure != null;
      connectionGeneration++;
      clearGatt();
      failPendingConnect("createBLEConnection:fail disconnected before services were discovered");
      if (!hadPendingConnect) {
        connectionCallback?.invoke(false);
      }
    }
  }
  
  @SuppressLint("MissingPermission")
  override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
    if (!isCurrent(gatt)) {
      return;
    }
    if (status != BluetoothGatt.GATT_SUCCESS) {
      connectionGeneration++;
      clearGatt();
      failPendingConnect("createBLEConnection:fail discover services status:" + status);
      return;
    }
    // The service and the write characteristic are required; a missing notify characteristic is
    // tolerated and yields an empty notifyId.
    val service = gatt.getService(UUID.fromString(FLYING_SERVICE));
    val characteristic = service?.getCharacteristic(UUID.fromString(FLYING_WRITE));
    if (service == null || characteristic == null) {
      connectionGeneration++;
      clearGatt();
      failPendingConnect("该设备不包含旧款 AT66 所需的 FFF0/FFF3 服务");
      return;
    }
    writeCharacteristic = characteristic;
    notifyCharacteristic = service.getCharacteristic(UUID.fromString(FLYING_NOTIFY));
    // Android delivers FFF4 only once it is registered, and the drone sends only after its client
    // configuration descriptor (0x2902) is switched on.
    notifyCharacteristic?.let {
      gatt.setCharacteristicNotification(it, true);
      val descriptor = it.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
      if (descriptor != null) {
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
      }
    }
    succeedPendingConnect(ProfileResult("flying-man", FLYING_SERVICE, FLYING_WRITE, if (notifyCharacteristic == null) "" else FLYING_NOTIFY));
  }
  
  override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
    if (!isCurrent(gatt)) {
      return;
    }
    // UUID.toString gives lower case, so the upper-cased string matches only if FLYING_NOTIFY is
    // held in upper case.
    if (characteristic.getUuid().toString().toUpperCase() == FLYING_NOTIFY) {
      val bytes = characteristic.getValue();
      if (bytes != null) {
        val data = UTSArray<Number>();
        for (index in bytes.indices) {
          // Kotlin bytes are signed; masking with 255 turns -1 (0xFF) into 255, keeping every
          // value within 0..255.
          data.push(bytes[index].toInt().and(255));
        }
        valueCallback?.invoke(data);
      }
    }
  }
}
