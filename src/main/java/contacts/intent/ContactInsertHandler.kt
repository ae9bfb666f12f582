/*
 * Builds an ACTION_INSERT intent for the system contact editor from a contact map, launches it,
 * and answers the call after the editor returns. onMethodCall stores the pending result and the
 * photo bytes in fields and starts the editor with this instance's request code. The listener
 * added by setBinding routes the matching result to handleResult. handleResult clears that state
 * and, for a saved contact, writes the photo on the executor and replies with the new id.
 */
package contacts.intent

import model.Contact
import app.contacts.ContactAccounts
import app.contacts.ContactOperations
import app.contacts.SecondaryDataWriter
import permissions.PermissionChecks
import channel.ContactsMethodHandler
import channel.mapArgument
import codec.ContactCodec

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService

/**
 * `showCreator()` — opens the system contact editor pre-populated with [Contact] data and, on
 * save, writes any `photo` bytes into the inserted contact.
 */
internal class ContactInsertHandler(
    context: Context,
    executor: ExecutorService,
) : ContactsMethodHandler(context, executor) {
    private var binding: ActivityPluginBinding? = null
    private var pendingResult: MethodChannel.Result? = null
    private var photoBytes: ByteArray? = null
    /**
     * Keeps only the low 16 bits of the identity hash, so the code lies in 0..65535. For example,
     * a hash of 0x12345678 gives 0x5678. The listener compares against it to pick out this
     * handler's results.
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
        // A missing contact argument leaves contact null, and the editor then opens with no extras
        // at all.
        val contact =
            call.mapArgument("contact")?.let(ContactCodec::normalize)?.let { Contact.fromMap(it) }
        val intent =
            Intent(Intent.ACTION_INSERT).apply {
                type = ContactsContract.Contacts.CONTENT_TYPE
                if (contact != null) {
                    val values = ContactOperations.toDataValues(contact)
                    // In `Intent(ACTION_INSERT)`, place the structured name via extras instead of
                    // the vnd.android.cursor.item/name MIME row.
                    contact.name?.let { n ->
                        val displayName =
                            listOf(n.prefix, n.givenName, n.middleName, n.familyName, n.suffix)
                                .joinNonEmpty()
                        // The name extras and the removal of name rows apply only when some part
                        // is non-blank. For example, prefix "Dr.", given " Ann ", middle null and
                        // family "Lee" give "Dr. Ann Lee". With an all-blank name, the
                        // structured-name row stays in DATA.
                        if (displayName.isNotEmpty()) {
                            putExtra(ContactsContract.Intents.Insert.NAME, displayName)
                            val phoneticName =
                                listOf(n.phoneticGivenName, n.phoneticMiddleName, n.phoneticFamilyName)
                                    .joinNonEmpty()
                                    .takeIf { it.isNotEmpty() }
                            if (phoneticName != null) {
                                putExtra(
                                    ContactsContract.Intents.Insert.PHONETIC_NAME,
                                    phoneticName,
                                )
                            }
                            // Dropping the structured-name rows keeps the name from being sent
                            // both as the NAME extra and as a DATA row.
                            values.removeAll(::isNameRow)
                        }
                    }
                    if (values.isNotEmpty()) {
                        putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, values)
                    }
                }
            }

        val currentActivity = binding?.activity
        if (currentActivity == null) {
            replyError(result, "No activity available")
            return
        }

        pendingResult = result
        // The photo is not put in the intent. It is held here and written after the editor reports
        // a saved contact. When fullPhoto is null, thumbnail is used instead.
        photoBytes = contact?.photo?.let { it.fullPhoto ?: it.thumbnail }
        // The editor is started through mainHandler. The reply comes later through the listener
        // from setBinding, not from this call.
        mainHandler.post { currentActivity.startActivityForResult(intent, requestCode) }
    }

    private fun handleResult(
        resultCode: Int,
        data: Intent?,
    ) {
        val result = pendingResult ?: return
        val bytes = photoBytes
        // State is cleared before any reply so that a later showCreator() starts fresh.
        pendingResult = null
        photoBytes = null
        val insertedUri = data?.data
        // A cancel, any other result code or a missing data URI replies null. Otherwise the id is
        // the numeric last path segment of the inserted URI, parsed by ContentUris.parseId.
        if (resultCode == Activity.RESULT_OK && insertedUri != null) {
            val contactId = ContentUris.parseId(insertedUri).toString()
            executor.execute { savePhotoAndReply(result, contactId, bytes) }
        } else {
            reply(result, null)
        }
    }

    /** Writes any photo bytes into the inserted contact before replying with its id. */
    private fun savePhotoAndReply(
        result: MethodChannel.Result,
        contactId: String,
        bytes: ByteArray?,
    ) {
        // Any exception from the photo write is swallowed, so the caller still receives the
        // contact id even when no photo is stored.
        runCatching { writePhoto(contactId, bytes) }
        reply(result, contactId)
    }

    private fun writePhoto(contactId: String, bytes: ByteArray?) {
        // Each failed check ends the write silently: no bytes, no WRITE_CONTACTS permission, an
        // existing photo, or no raw contact.
        if (bytes == null || !PermissionChecks.hasWriteContacts(context)) return
        val resolver = context.contentResolver
        if (hasPhoto(resolver, contactId)) return
        // The photo goes to the first raw contact id returned for this contact.
        val rawContactId =
            ContactAccounts.queryRawContactIds(resolver, contactId).firstOrNull() ?: return
        SecondaryDataWriter.writePhoto(resolver, rawContactId, bytes)
    }

    /** Returns `true` if the contact already has a primary photo (photo_id is set). */
    private fun hasPhoto(resolver: ContentResolver, contactId: String): Boolean {
        val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId.toLong())
        resolver.query(uri, arrayOf(ContactsContract.Contacts.PHOTO_ID), null, null, null)?.use { cursor ->
            return cursor.moveToFirst() && !cursor.isNull(0)
        }
        // A null cursor or an empty row set counts as no photo.
        return false
    }

    private fun isNameRow(values: ContentValues): Boolean =
        values.getAsString(ContactsContract.Data.MIMETYPE) == StructuredName.CONTENT_ITEM_TYPE

    /**
     * Nulls and blank parts are dropped, and each remaining part is trimmed before the parts are
     * joined with single spaces.
     */
    private fun List<String?>.joinNonEmpty(): String =
        filterNotNull()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
}
