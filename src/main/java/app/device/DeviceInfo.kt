/*
 * Decoded device status; most nullable fields become null on unrecognized bytes or text.
 */
package app.device

data class AilyDeviceInfo(
  val wifiEnabled: Boolean?,
  val usbEnabled: Boolean?,
  val recording: Boolean?,
  val batteryPercent: Int?,
  val chargingState: String?,
  val micGain: String?,
  val firmwareVersion: String?,
  val disk: String?,
  val recordingCode: Int
)
