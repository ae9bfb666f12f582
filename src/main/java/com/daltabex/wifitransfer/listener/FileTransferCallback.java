/*
 * Reports a file transfer's outcome. Success carries the name, the byte count and the duration in
 * milliseconds. On failure the name may be null, but the error is annotated non-null.
 */
package com.daltabex.wifitransfer.listener;

import com.daltabex.wifitransfer.exception.WifiTransferException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileTransferCallback {
    void onSuccess(@NotNull String fileName, long bytesTransferred, long durationMillis);

    void onFailure(@Nullable String fileName, @NotNull WifiTransferException error);
}
