/*
 * Single-method callback that receives one non-null TransferProgress per call.
 */
package com.daltabex.wifitransfer.listener;

import com.daltabex.wifitransfer.model.TransferProgress;
import org.jetbrains.annotations.NotNull;

public interface ProgressCallback {
    void onProgress(@NotNull TransferProgress progress);
}
