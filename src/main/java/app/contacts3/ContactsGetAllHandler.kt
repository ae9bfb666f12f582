/*
 * Answers getAll by reading its arguments, loading the matching contacts through ContactsLoader
 * and replying with each contact's map.
 */
package app.contacts3

import android.content.Context
import app.accounts.model.Account
import app.contacts.ContactsLoader
import channel.ContactsMethodHandler
import channel.mapArgument
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

/** Contacts with the chosen properties, narrowed by an optional filter ({id}|{name}|{phone}|{email}|{group}), account and limit. */
class ContactsGetAllHandler(context: Context, executor: ExecutorService) :
    ContactsMethodHandler(context, executor) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Non-string entries are dropped and duplicates collapse; a missing list asks for no
        // properties.
        val properties = call.argument<List<*>>("properties")?.filterIsInstance<String>()?.toSet() ?: emptySet()
        // limit accepts any number and is truncated to Int, so 10.7 becomes 10; a missing limit
        // passes null.
        val contacts = ContactsLoader.loadContacts(
            context.contentResolver,
            properties,
            call.mapArgument("filter"),
            Account.fromMap(call.mapArgument("account")),
            call.argument<Number>("limit")?.toInt(),
        )
        reply(result, contacts.map { it.toMap() })
    }
}
