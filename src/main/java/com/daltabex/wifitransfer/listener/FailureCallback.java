/*
 * Single-method callback given an Exception; the parameter has no nullness annotation.
 */
package com.daltabex.wifitransfer.listener;

public interface FailureCallback {
    void onFailure(Exception error);
}
