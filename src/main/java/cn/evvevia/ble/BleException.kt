/*
 * Gathers BLE failures as subclasses of one sealed exception, so a when over BleException can list
 * every case without an else branch.
 */
package cn.evvevia.ble

/**
 * BLE 相关异常
 */
sealed class BleException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /**
     * Five cases take only a message with a default and no cause; ConnectionFailed, SendFailed and
     * ParseError need a message and can wrap a cause.
     */
    class DeviceNotFound(message: String = "设备未找到") : BleException(message)
    class ConnectionFailed(message: String, cause: Throwable? = null) : BleException(message, cause)
    class Disconnected(message: String = "蓝牙连接已断开") : BleException(message)
    class Timeout(message: String = "等待响应超时") : BleException(message)
    class SendFailed(message: String, cause: Throwable? = null) : BleException(message, cause)
    class PermissionDenied(message: String = "缺少必要权限") : BleException(message)
    class BluetoothDisabled(message: String = "蓝牙未开启") : BleException(message)
    class ParseError(message: String, cause: Throwable? = null) : BleException(message, cause)
}
