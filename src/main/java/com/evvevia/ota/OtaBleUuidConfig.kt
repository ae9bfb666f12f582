/*
 * Groups the Bluetooth LE UUIDs for one service and its characteristics.
 */
package com.evvevia.ota

import java.util.UUID

data class OtaBleUuidConfig(
  val serviceUuid: UUID,
  val writeCharUuid: UUID,
  val otaCharUuid: UUID,
  val notifyCharUuid: UUID,
  val cccdUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
)
