/*
 * Receives the outcome of the WiFi network request made by WifiConnector and updates that
 * connector's networkCallback and boundNetwork fields. Every event first cancels the pending
 * timeout on the shared handler. onAvailable binds the process and calls onConnected, or
 * unregisters and calls onFailure if binding throws. onLost undoes the binding only for the bound
 * network and then unregisters, and onUnavailable reports failure.
 */
package app.wifi

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import cn.evvevia.logging.AilyLog

/**
 * WiFi 网络连接回调
 *
 * 处理 WiFi 网络的可用、丢失和不可用事件
 */
internal class WifiNetworkCallback(
    internal val handler: Handler,
    internal val timeoutRunnable: Runnable,
    private val connector: WifiConnector,
    private val ssid: String,
    private val onConnected: () -> Unit,
    private val onFailure: (Exception) -> Unit
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        AilyLog.i("WifiTransferManager", "Network available: $network")
        // The timeout is removed before binding so it cannot fire after success and unregister
        // this callback.
        handler.removeCallbacks(timeoutRunnable)

        try {
            connector.bindToNetwork(network)
            AilyLog.i("WifiTransferManager", "Successfully connected to WiFi: $ssid")
            onConnected()
        } catch (e: Exception) {
            AilyLog.e("WifiTransferManager", "Error binding to network", e)
            try {
                connector.connectivityManager.unregisterNetworkCallback(this)
            } catch (unregisterException: Exception) {
                AilyLog.e("WifiTransferManager", "Error unregistering network callback", unregisterException)
            }
            connector.networkCallback = null
            connector.boundNetwork = null
            onFailure(e)
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        AilyLog.w("WifiTransferManager", "Network lost: $network")
        handler.removeCallbacks(timeoutRunnable)

        // If the lost network is not the bound one, the process binding is left as it is.
        if (connector.boundNetwork == network) {
            connector.boundNetwork = null
            try {
                connector.connectivityManager.bindProcessToNetwork(null)
            } catch (e: Exception) {
                AilyLog.e("WifiTransferManager", "Error unbinding network", e)
            }
        }
        // The request is released before it is forgotten, so it does not stay registered.
        try {
            connector.connectivityManager.unregisterNetworkCallback(this)
        } catch (e: Exception) {
            AilyLog.e("WifiTransferManager", "Error unregistering network callback", e)
        }
        connector.networkCallback = null
    }

    override fun onUnavailable() {
        super.onUnavailable()
        AilyLog.w("WifiTransferManager", "Network unavailable for SSID: $ssid")
        handler.removeCallbacks(timeoutRunnable)
        // onFailure receives a plain Exception here, while a binding failure in onAvailable passes
        // on the original exception.
        connector.networkCallback = null
        connector.boundNetwork = null
        onFailure(Exception("Network unavailable"))
    }
}
