/*
 * Covers one transfer's events: a start with the file name, progress updates, and completion with
 * bytes and milliseconds, failure with a TransferException, or cancellation. Failed and cancelled
 * events accept a null file name.
 */
package com.daltabex.wifitransfer.listener;

import com.daltabex.wifitransfer.exception.TransferException;
import com.daltabex.wifitransfer.model.TransferProgress;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TransferListener {
    void onTransferStarted(@NotNull String fileName);
    void onTransferProgress(@NotNull TransferProgress progress);
    void onTransferCompleted(@NotNull String fileName, long bytesTransferred, long durationMillis);
    void onTransferFailed(@Nullable String fileName, @NotNull TransferException error);
    void onTransferCancelled(@Nullable String fileName);
}
