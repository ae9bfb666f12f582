/*
 * Binds the channel method names getAll, getDefault and showDefaultPicker to the account handlers.
 * All three share one context and executor, and the map is built once when the plugin is
 * constructed.
 */
package app.accounts.plugin

import android.content.Context
import app.accounts.handlers.GetAllAccountsHandler
import app.accounts.handlers.GetDefaultAccountHandler
import app.accounts.handlers.ShowDefaultPickerHandler
import channel.ContactsMethodHandler
import channel.MapChannelPlugin
import java.util.concurrent.ExecutorService

class AccountsPlugin(
    val context: Context,
    val executor: ExecutorService
) : MapChannelPlugin() {

    override val handlers: Map<String, ContactsMethodHandler> = mapOf(
        "getAll" to GetAllAccountsHandler(context, executor),
        "getDefault" to GetDefaultAccountHandler(context, executor),
        "showDefaultPicker" to ShowDefaultPickerHandler(context, executor)
    )

}
