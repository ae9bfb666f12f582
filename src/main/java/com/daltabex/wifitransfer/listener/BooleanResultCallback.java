/*
 * Single-method callback that reports a true or false outcome.
 */
package com.daltabex.wifitransfer.listener;

public interface BooleanResultCallback {
    void onResult(boolean result);
}
