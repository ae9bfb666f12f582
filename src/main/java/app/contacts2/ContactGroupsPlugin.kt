/*
 * Serves the group methods: each name maps to a GroupHandler whose lambda reads the call's
 * arguments, runs one ContactGroupRepository operation with the app's content resolver and returns
 * the reply value. Groups are converted with toMap before they cross the channel. The two
 * membership changes return null as their reply value.
 */
package app.contacts2

import android.content.ContentResolver
import android.content.Context
import app.accounts.model.Account
import channel.ContactsMethodHandler
import channel.MapChannelPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

/** The "groups" methods over [ContactGroupRepository]; groups cross the channel as Group.toMap(). */
class ContactGroupsPlugin(
    val context: Context,
    val executor: ExecutorService,
) : MapChannelPlugin() {
    /**
     * Required arguments are unwrapped with !!, so a missing id, groupId, contactId or contactIds
     * throws a NullPointerException inside the lambda. includeContactCounts defaults to false.
     */
    override val handlers: Map<String, ContactsMethodHandler> = mapOf(
        "list" to GroupHandler { resolver, call ->
            val accounts = call.argument<List<*>>("accounts")?.mapNotNull { Account.fromMap(it as? Map<String, *>) }
            // A non-map entry reaches Account.fromMap as null through as?, and only non-null
            // results are kept. A missing accounts list passes null to listGroups.
            ContactGroupRepository.listGroups(resolver, accounts, call.argument<Boolean>("includeContactCounts") ?: false).map { it.toMap() }
        },
        "find" to GroupHandler { resolver, call ->
            ContactGroupRepository.findGroup(resolver, call.argument<String>("id")!!, call.argument<Boolean>("includeContactCounts") ?: false)?.toMap()
        },
        "ofContact" to GroupHandler { resolver, call ->
            ContactGroupRepository.getGroupsForContact(resolver, call.argument<String>("contactId")!!).map { it.toMap() }
        },
        "addContacts" to GroupHandler { resolver, call ->
            ContactGroupRepository.addContactsToGroup(resolver, call.argument<String>("groupId")!!, call.argument<List<String>>("contactIds")!!)
            null
        },
        "removeContacts" to GroupHandler { resolver, call ->
            ContactGroupRepository.removeContactsFromGroup(resolver, call.argument<String>("groupId")!!, call.argument<List<String>>("contactIds")!!)
            null
        },
    )

    /** Answers with what [work] returns. */
    private inner class GroupHandler(private val work: (ContentResolver, MethodCall) -> Any?) :
        ContactsMethodHandler(context, executor) {
        // Runs work synchronously and passes its return value, null included, to reply.
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            reply(result, work(context.contentResolver, call))
        }
    }
}
