/*
 * Receives connection events at two levels: WiFi networks identified by SSID and sockets
 * identified by an integer index. One error callback carries a ConnectionException.
 */
package com.daltabex.wifitransfer.listener;

import com.daltabex.wifitransfer.exception.ConnectionException;
import org.jetbrains.annotations.NotNull;

public interface ConnectionListener {
    void onWifiStateChanged(boolean isConnected);
    void onWifiConnecting(@NotNull String ssid);
    void onWifiConnected(@NotNull String ssid);
    void onWifiDisconnected(@NotNull String ssid);
    void onSocketConnecting(int socketIndex);
    void onSocketConnected(int socketIndex);
    /**
     * reason is annotated non-null, so an implementation can use it without a null check.
     */
    void onSocketDisconnected(int socketIndex, @NotNull String reason);

    void onConnectionError(@NotNull ConnectionException error);
}
