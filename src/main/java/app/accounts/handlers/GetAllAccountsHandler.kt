/*
 * Answers the channel call with every account the system AccountManager returns, each reduced to
 * its type and name and sent back as a list of maps.
 */
package app.accounts.handlers

import android.accounts.AccountManager
import android.content.Context
import app.accounts.model.Account
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import channel.ContactsMethodHandler

class GetAllAccountsHandler(
    context: Context,
    executor: ExecutorService
) : ContactsMethodHandler(context, executor) {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val accountManager = AccountManager.get(context)
        // When AccountManager reports no accounts, the reply is an empty list, not null.
        val accounts = accountManager.accounts.map {
            Account(type = it.type, name = it.name)
        }.map { it.toMap() }
        reply(result, accounts)
    }

}
