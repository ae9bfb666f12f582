/*
 * Inserts a contact in three writes. A batch of insert operations creates the raw contact and its
 * data rows, then a separate update of the contact row sets its options, then the photo row is
 * written. The contact id is looked up from the new raw contact; if no row comes back, the call
 * answers an error and skips the later writes.
 */
package app.contacts3

import android.content.ContentUris
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.RawContacts
import app.accounts.model.Account
import app.contacts.ContactOperations
import app.contacts.SecondaryDataWriter
import app.database.BatchRunner
import channel.ContactsMethodHandler
import channel.mapArgument
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import model.Contact

/** Inserts the contact (into the given account, else a local one) and answers its new contact id. */
class ContactsInsertHandler(context: Context, executor: ExecutorService) :
    ContactsMethodHandler(context, executor) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val contact = Contact.fromMap(call.mapArgument("contact")!!)
        val resolver = context.contentResolver
        val operations = ContactOperations.buildInsertOperations(contact, Account.fromMap(call.mapArgument("account")))
        // Takes the raw contact id from the first result's uri, so the insert operations must
        // begin with the raw contact insert.
        val rawContactId = ContentUris.parseId(BatchRunner.applyBatch(resolver, ContactsContract.AUTHORITY, operations)[0].uri!!)
        val contactId = resolver.query(
            RawContacts.CONTENT_URI, arrayOf(RawContacts.CONTACT_ID), "${RawContacts._ID} = ?", arrayOf(rawContactId.toString()), null,
        )?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return replyError(result, "Inserted raw contact $rawContactId has no contact")
        // The options (favourite, ringtone, voicemail) live on the contact row, so they follow the batch.
        ContactOperations.toUpdateOperation(contactId, contact)?.let { BatchRunner.applyBatch(resolver, ContactsContract.AUTHORITY, listOf(it)) }
        (contact.photo?.fullPhoto ?: contact.photo?.thumbnail)?.let { SecondaryDataWriter.writePhoto(resolver, rawContactId, it) }
        // The contact id is answered as a string.
        reply(result, contactId.toString())
    }
}
