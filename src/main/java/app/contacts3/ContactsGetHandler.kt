/*
 * Answers a Flutter call with one contact as a map, or null when the loader finds none. The id is
 * required, and properties, account, raw contact ids and the lookup flag narrow how ContactsLoader
 * reads it.
 */
package app.contacts3

import app.accounts.model.Account
import app.contacts.ContactsLoader
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import channel.mapArgument
import channel.ContactsMethodHandler
import android.content.Context

class ContactsGetHandler(context: Context, executor: ExecutorService) :
    ContactsMethodHandler(context, executor) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val contactId = call.argument<String>("id")!!
        @Suppress("UNCHECKED_CAST")
        val properties = call.argument<List<*>>("properties")?.filterIsInstance<String>()?.toSet() ?: emptySet()
        val account = Account.fromMap(call.mapArgument("account"))
        // Numbers (Integer or Long from the channel) are taken as Long; without the argument, null is
        // passed on.
        @Suppress("UNCHECKED_CAST")
        val rawContactIds = (call.argument<List<*>>("rawContactIds") as? List<*>)
            ?.filterIsInstance<Number>()?.map { it.toLong() }
        // When "lookup" is absent, false is passed on as usePermanentId.
        val usePermanentId = call.argument<Boolean>("lookup") ?: false

        val resolver = context.contentResolver!!
        val contact = ContactsLoader.loadContact(resolver, contactId, properties, account, rawContactIds, usePermanentId)

        // A contact that is not found is sent as a null result, not as an error.
        reply(result, contact?.toMap())
    }
}
