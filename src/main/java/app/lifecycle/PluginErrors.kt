/*
 * Reports an exception to a Flutter MethodChannel result, with its simple class name as the error
 * code.
 */
package app.lifecycle

import io.flutter.plugin.common.MethodChannel

abstract class PluginErrors { companion object {
    fun replyError(result: MethodChannel.Result, exception: Exception) {
        result.error(exception.javaClass.simpleName, exception.message, null)
    }
} }
