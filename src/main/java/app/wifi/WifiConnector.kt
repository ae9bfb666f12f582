/*
 * Joins a given WPA2 WiFi network through a ConnectivityManager network request and binds the
 * whole process to that network, so later sockets use it. connect checks the SSID and WiFi state,
 * then submits the request together with a 30-second timeout on the main looper.
 * WifiNetworkCallback reports the outcome and shares the networkCallback and boundNetwork fields
 * with this class. disconnect, the timeout and the callback each clear those fields.
 */
package app.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import cn.evvevia.logging.AilyLog

/**
 * WiFi 连接器
 *
 * 负责 WiFi 的连接、断开和网络绑定操作
 */
internal class WifiConnector(private val context: Context) {
    /**
     * Both system services are looked up on first use. WifiManager comes from the application
     * context and ConnectivityManager from the given context.
     */
    private val wifiManagerLazy = lazy { context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager }
    private val connectivityManagerLazy = lazy { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }

    private val wifiManager get() = wifiManagerLazy.value
    internal val connectivityManager get() = connectivityManagerLazy.value

    /**
     * The callback this class registered with ConnectivityManager. It is set before the request is
     * submitted and cleared by disconnect, by the timeout, and by failure and loss handling.
     */
    internal var networkCallback: WifiNetworkCallback? = null
    /**
     * The network the process is bound to. It is set only after bindProcessToNetwork returns
     * without throwing.
     */
    internal var boundNetwork: Network? = null

    /**
     * 连接到 WiFi 网络
     *
     * @param ssid WiFi 名称
     * @param password WiFi 密码
     * @param onConnected 连接成功回调
     * @param onFailure 连接失败回调
     * @param onTimeout 连接超时回调
     */
    fun connect(ssid: String, password: String, onConnected: () -> Unit, onFailure: (Exception) -> Unit, onTimeout: () -> Unit) {
        try {
            if (ssid.isEmpty()) {
                AilyLog.e("WifiTransferManager", "SSID cannot be empty")
                onFailure(IllegalArgumentException("SSID cannot be empty"))
                return
            }

            // If reading the WiFi state fails, WiFi is treated as disabled, so the caller gets
            // onFailure rather than an exception.
            if (!try { wifiManager.isWifiEnabled } catch (e: Exception) {
                AilyLog.e("WifiTransferManager", "Error checking WiFi enabled state", e)
                false
            }) {
                AilyLog.e("WifiTransferManager", "WiFi is not enabled")
                onFailure(IllegalStateException("WiFi is not enabled"))
                return
            }

            // Errors while building or submitting the request are caught inside connectAndroidQ
            // and sent to onFailure. The outer catch covers the checks above.
            connectAndroidQ(ssid, password, onConnected, onFailure, onTimeout)
        } catch (e: Exception) {
            AilyLog.e("WifiTransferManager", "Error connecting to WiFi", e)
            onFailure(e)
        }
    }

    /**
     * 断开 WiFi 连接并清理资源
     */
    fun disconnect() {
        try {
            AilyLog.i("WifiTransferManager", "Disconnecting from WiFi")

            // Fields are cleared even when unregistering or unbinding fails, so no stale callback
            // or network stays recorded. Its pending timeout is removed, so it cannot end a later
            // connect.
            networkCallback?.let { callback ->
                callback.handler.removeCallbacks(callback.timeoutRunnable)
                try {
                    // Unregistering the callback also releases the network request it was
                    // registered with.
                    connectivityManager.unregisterNetworkCallback(callback)
                    AilyLog.d("WifiTransferManager", "Network callback unregistered")
                } catch (e: Exception) {
                    AilyLog.e("WifiTransferManager", "Error unregistering network callback", e)
                }
            }
            networkCallback = null

            boundNetwork?.let {
                try {
                    // Passing null clears the process binding, so new sockets use the default
                    // network again.
                    connectivityManager.bindProcessToNetwork(null)
                    AilyLog.d("WifiTransferManager", "Process unbound from network")
                } catch (e: Exception) {
                    AilyLog.e("WifiTransferManager", "Error unbinding process from network", e)
                }
                boundNetwork = null
            }

            AilyLog.i("WifiTransferManager", "WiFi disconnected successfully")
        } catch (e: Exception) {
            AilyLog.e("WifiTransferManager", "Error disconnecting WiFi", e)
        }
    }

    /**
     * 将进程绑定到指定网络
     */
    fun bindToNetwork(network: Network) {
        try {
            // The field is set only after the bind call succeeds. The exception is rethrown so
            // that WifiNetworkCallback.onAvailable can unregister and report onFailure.
            connectivityManager.bindProcessToNetwork(network)
            boundNetwork = network
            AilyLog.i("WifiTransferManager", "Process bound to network: $network")
        } catch (e: Exception) {
            AilyLog.e("WifiTransferManager", "Error binding process to network", e)
            throw e
        }
    }

    /**
     * 获取当前连接的 WiFi SSID
     * 
     * @return 当前连接的 WiFi SSID，如果未连接则返回 null
     */
    fun getCurrentSsid(): String? {
        try {
            val isWifiEnabled = try {
                wifiManager.isWifiEnabled
            } catch (e: Exception) {
                AilyLog.e("WifiTransferManager", "Error checking WiFi enabled state", e)
                false
            }

            if (!isWifiEnabled) {
                AilyLog.d("WifiTransferManager", "WiFi is disabled, cannot get SSID")
                return null
            }

            val wifiInfo = wifiManager.connectionInfo
            if (wifiInfo == null) {
                AilyLog.d("WifiTransferManager", "WifiInfo is null")
                return null
            }

            // The platform reports <unknown ssid> when it does not expose the name. That value,
            // null and an empty name all return null.
            val rawSsid = wifiInfo.ssid
            
            // 检查 SSID 是否有效
            if (rawSsid == null || rawSsid == "<unknown ssid>" || rawSsid.isEmpty()) {
                AilyLog.d("WifiTransferManager", "No valid SSID found")
                return null
            }

            // 移除首尾的引号（如果存在）
            val ssid = if (rawSsid.startsWith("\"") && rawSsid.endsWith("\"")) {
                // An SSID wrapped in double quotes loses them, so "\"HomeNet\"" becomes HomeNet. A
                // name without quotes at both ends is returned as it is.
                rawSsid.substring(1, rawSsid.length - 1)
            } else {
                rawSsid
            }

            AilyLog.d("WifiTransferManager", "Current SSID: $ssid")
            return ssid
        } catch (e: Exception) {
            AilyLog.e("WifiTransferManager", "Error getting current SSID", e)
            return null
        }
    }

    private fun connectAndroidQ(ssid: String, password: String, onConnected: () -> Unit, onFailure: (Exception) -> Unit, onTimeout: () -> Unit) {
        try {
            AilyLog.i("WifiTransferManager", "Connecting to WiFi (Android Q+): $ssid")

            // The specifier targets this exact SSID with a WPA2 passphrase. If a builder rejects
            // an argument, the exception is caught below and reported through onFailure.
            val specifier =
                WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(password).build()

            // Removing the internet capability lets the request match a local WiFi network that
            // has no internet access.
            val request =
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier).build()

            // The timeout runs on the main thread. Network callbacks arrive on
            // ConnectivityManager's own thread because no handler is passed to requestNetwork.
            val handler = Handler(Looper.getMainLooper())

            // 连接超时回调
            val timeoutRunnable = Runnable {
                onConnectionTimeout(ssid, this, onTimeout)
            }

            val callback = WifiNetworkCallback(handler, timeoutRunnable, this, ssid, onConnected, onFailure)
            // The field is stored before requestNetwork so that disconnect, or a callback that
            // fires at once, already finds it set.
            networkCallback = callback

            // The timeout is posted after the request. onAvailable, onLost and onUnavailable each
            // remove it, so it fires only if none of them arrives within 30,000 ms.
            connectivityManager.requestNetwork(request, callback)

            // 30秒后触发连接超时
            handler.postDelayed(timeoutRunnable, 30000)
            AilyLog.d("WifiTransferManager", "Network request submitted for SSID: $ssid")
        } catch (e: Exception) {
            AilyLog.e("WifiTransferManager", "Error in connectToWifiQ", e)
            networkCallback = null
            boundNetwork = null
            onFailure(e)
        }
    }

    /**
     * 连接超时处理（Android Q+）
     */
    private fun onConnectionTimeout(ssid: String, connector: WifiConnector, onTimeout: () -> Unit) {
        AilyLog.w("WifiTransferManager", "WiFi connection timeout for SSID: $ssid")
        // The request is unregistered and both fields are cleared before onTimeout runs, so a
        // later connect starts with no leftover callback.
        connector.networkCallback?.let { callback ->
            try {
                connector.connectivityManager.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                AilyLog.e("WifiTransferManager", "Error unregistering network callback on timeout", e)
            }
        }
        connector.networkCallback = null
        connector.boundNetwork = null
        onTimeout()
    }
}
