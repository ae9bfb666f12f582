/*
 * Single-method callback with no arguments that signals success.
 */
package com.daltabex.wifitransfer.listener;

public interface SuccessCallback {
    void onSuccess();
}
