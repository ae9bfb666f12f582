/*
 * Replies with the default contacts account that ContactAccounts finds through the context's
 * content resolver, converted to a map.
 */
package app.accounts.handlers

import android.content.Context
import app.contacts.ContactAccounts
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import channel.ContactsMethodHandler

class GetDefaultAccountHandler(
    context: Context,
    executor: ExecutorService
) : ContactsMethodHandler(context, executor) {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val resolver = context.contentResolver
        val defaultAccount = ContactAccounts.getDefaultAccount(resolver)
        // When there is no default account, the reply is null rather than an error.
        reply(result, defaultAccount?.toMap())
    }

}
