package app.wifi

import com.daltabex.wifitransfer.WifiTransferManager

/**
 * 切换到 Wi-Fi 模式并等待结果
 */
internal val switchToWifiModeTask: suspend () -> Any? = {
    WifiTransferManager.switchToWifiModeAndWait()
}
