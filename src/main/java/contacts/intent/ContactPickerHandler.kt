/*
 * Opens the system contact picker and answers the call with the chosen contact. onMethodCall
 * checks for an activity, stores the pending result and the requested property names, then
 * launches the picker with this instance's request code. The listener added in setBinding sends
 * the matching result to handleResult. handleResult clears the stored state and hands the contact
 * id and URI to replyWithContact on the executor. That reply carries either the id and display
 * name or, when properties were asked for, the contact loaded by ContactsLoader.
 */
package contacts.intent

import model.Contact
import app.contacts.ContactsLoader
import permissions.PermissionChecks
import channel.ContactsMethodHandler

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService

/**
 * `showPicker()` — launches the system contact picker (`ACTION_PICK`) and returns the
 * selected contact. When `properties` are requested, the contact is read back via the
 * Contacts provider so all requested fields are populated; otherwise only `id` and
 * `displayName` (read from the picker result) are returned.
 */
internal class ContactPickerHandler(
    context: Context,
    executor: ExecutorService,
) : ContactsMethodHandler(context, executor) {
    private var binding: ActivityPluginBinding? = null
    private var pendingResult: MethodChannel.Result? = null
    private var selectedProperties: Set<String> = emptySet()
    /**
     * Low 16 bits of the identity hash, in the range 0..65535. The listener matches on it, and
     * launchPicker passes it to startActivityForResult.
     */
    private val requestCode = System.identityHashCode(this) and 0xFFFF

    fun setBinding(binding: ActivityPluginBinding?) {
        this.binding = binding
        binding?.addActivityResultListener { code, result, data ->
            if (code != requestCode) return@addActivityResultListener false
            handleResult(result, data)
            true
        }
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val currentActivity = binding?.activity
        if (currentActivity == null) {
            replyError(result, "No activity available")
            return
        }

        pendingResult = result
        // Non-string entries are dropped, and a missing list becomes an empty set, which selects
        // the id-and-name reply. For example, ["a", 3] keeps only "a".
        val propertyNames = call.argument<List<*>>("properties")?.filterIsInstance<String>()
        selectedProperties = propertyNames?.toSet() ?: emptySet()

        mainHandler.post { launchPicker(currentActivity, this) }
    }

    private fun handleResult(
        resultCode: Int,
        data: Intent?,
    ) {
        // Results that arrive with no call waiting are ignored. State is read into locals and
        // cleared before replying, so a later showPicker starts empty.
        val result = pendingResult ?: return
        val properties = selectedProperties
        pendingResult = null
        selectedProperties = emptySet()

        val uri = data?.data
        // A cancel or a missing URI replies null.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            reply(result, null)
            return
        }

        val contactId = ContentUris.parseId(uri).toString()
        executor.execute {
            replyWithContact(properties, this, result, contactId, uri)
        }
    }

    private fun readDisplayName(uri: Uri): String? =
        runCatching {
            context.contentResolver.query(uri, arrayOf(ContactsContract.Contacts.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull()

    companion object {
        /**
         * Launches the system contact picker with the request code of [handler].
         */
        fun launchPicker(
            activity: Activity,
            handler: ContactPickerHandler,
        ) {
            val intent =
                Intent(Intent.ACTION_PICK).apply {
                    type = ContactsContract.Contacts.CONTENT_TYPE
                }
            activity.startActivityForResult(intent, handler.requestCode)
        }

        /**
         * Replies with the contact selected from the picker. When specific [selected]
         * properties are requested, the contact is loaded via the standard loader; otherwise
         * only [Contact] inflated from the picker's display name is returned.
         */
        fun replyWithContact(
            selected: Set<String>,
            handler: ContactPickerHandler,
            result: MethodChannel.Result,
            contactId: String,
            uri: Uri,
        ) {
            // With no properties requested, the reply is built without checking READ_CONTACTS,
            // from the id and the name read through the picker's URI.
            if (selected.isEmpty()) {
                handler.reply(
                    result,
                    Contact(id = contactId, displayName = handler.readDisplayName(uri)).toMap(),
                )
                return
            }
            // Requested properties need READ_CONTACTS. Without it the call gets an error instead
            // of a partial contact.
            if (!PermissionChecks.hasReadContacts(handler.context)) {
                handler.replyError(
                    result,
                    "showPicker(properties: …) requires READ_CONTACTS on Android. " +
                        "Grant the permission or call showPicker() without properties.",
                )
                return
            }
            val resolver = handler.context.contentResolver
            // If the loader finds nothing, the reply holds a contact with only its id.
            val contact =
                ContactsLoader.loadContact(resolver, contactId, selected, null, null)
                    ?: Contact(id = contactId)
            handler.reply(result, contact.toMap())
        }
    }
}
