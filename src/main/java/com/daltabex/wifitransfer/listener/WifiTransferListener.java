/*
 * Each method has an empty default body, so an implementation overrides only the events it needs.
 * The events cover connection and transfer state changes, errors, initialization, WiFi and socket
 * connection, the end of a file transfer and received raw bytes.
 */
package com.daltabex.wifitransfer.listener;

import com.daltabex.wifitransfer.exception.WifiTransferException;
import com.daltabex.wifitransfer.model.ConnectionState;
import com.daltabex.wifitransfer.model.TransferState;
import org.jetbrains.annotations.NotNull;

public interface WifiTransferListener {
    default void onConnectionStateChanged(@NotNull ConnectionState state) { }
    default void onTransferStateChanged(@NotNull TransferState state) { }
    default void onError(@NotNull WifiTransferException error) { }
    default void onInitialized() { }
    default void onWifiConnected(@NotNull String ssid) { }
    default void onSocketsConnected() { }
    default void onFileTransferEnd() { }
    /**
     * data has no nullness annotation, unlike the other parameters here.
     */
    default void onFileDataReceived(byte[] data) { }
}
