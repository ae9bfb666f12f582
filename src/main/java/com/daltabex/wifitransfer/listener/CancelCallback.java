/*
 * Single-method callback with no arguments that signals a cancellation.
 */
package com.daltabex.wifitransfer.listener;

public interface CancelCallback {
    void onCancel();
}
