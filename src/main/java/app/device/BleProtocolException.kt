package app.device

/**
 * 带错误代码 [code] 的 BLE 协议异常。
 */
internal class BleProtocolException(
    val code: String,
    cause: Exception,
) : Exception(code, cause)
