/*
 * Updates one contact from a Flutter method-channel call. The incoming map becomes a Contact, its
 * raw contacts are resolved, and the stored contact is loaded for the same property set. Any
 * property the checker reports as read-only makes the call refuse the update. Otherwise update
 * operations are built from the old and new contacts and applied as one batch, and the photo is
 * then written or cleared outside that batch. Each validation failure replies with an error and
 * returns before anything is written.
 */
package app.contacts3

import model.Contact
import android.content.ContentResolver
import android.content.Context
import android.provider.ContactsContract
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import app.contacts.ContactAccounts
import app.contacts.ContactOperations
import app.contacts.ContactsLoader
import app.contacts.PropertySets
import app.contacts.ReadOnlyChecker
import app.contacts.SecondaryDataWriter
import app.database.BatchRunner
import channel.ContactsMethodHandler

class ContactUpdateHandler(context: Context, executor: ExecutorService) :
    ContactsMethodHandler(context, executor) {
    companion object {
        /**
         * It is passed inside a lambda, so the default account is looked up only if
         * getPrimaryRawContactId invokes it.
         */
        private fun resolveAccount(resolver: ContentResolver) =
            ContactAccounts.getDefaultAccount(resolver)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A missing "contact" argument makes !! throw instead of replying with an error.
        val contactMap = call.argument<Map<String, Any?>>("contact")!!

        val updateContact = Contact.fromMap(contactMap)
        val contactId = updateContact.id

        if (contactId == null) {
            replyError(result, "Contact ID is required for update")
            return
        }

        // The same property set limits both what is loaded and what the checker and the operation
        // builder compare.
        val properties = PropertySets.fromContact(updateContact)

        val resolver = context.contentResolver!!
        val rawContactIds = ContactAccounts.queryRawContactIds(resolver, contactId)
        if (rawContactIds.isEmpty()) {
            replyError(result, "No raw contacts found for contact: $contactId")
            return
        }

        // No account filter is given, and the loader reuses the raw contact ids already found.
        val existingContact = ContactsLoader.loadContact(resolver, contactId, properties, null, rawContactIds)
        if (existingContact == null) {
            replyError(result, "Contact not found: $contactId")
            return
        }

        // The single pair is wrapped in a list so that this uses the same checker as the bulk
        // update.
        val readOnlyProperties = ReadOnlyChecker.findReadOnlyProperties(resolver, listOf(Pair(existingContact, updateContact)), properties)
        if (readOnlyProperties.isNotEmpty()) {
            // The details carry the sorted property names under "properties", with the error code
            // "read_only_contact".
            replyError(result, "Contact $contactId has read-only properties that cannot be updated", "read_only_contact",
                mapOf("properties" to readOnlyProperties.sorted()))
            return
        }

        val primaryRawContactId = ContactAccounts.getPrimaryRawContactId(resolver, existingContact, contactId, rawContactIds) {
            resolveAccount(resolver)
        }

        val operations = ContactOperations.buildUpdateOperations(resolver, existingContact, updateContact, properties, primaryRawContactId)

        // No try block surrounds this call, so a failed batch throws out of the handler.
        BatchRunner.applyBatch(resolver, ContactsContract.AUTHORITY, operations)

        // An existing photo is cleared when the update carries none
        val updatePhoto = updateContact.photo?.fullPhoto ?: updateContact.photo?.thumbnail
        // fullPhoto is preferred, and thumbnail is used only when fullPhoto is null. A write
        // targets the primary raw contact, while a clear covers all of the contact's raw contacts.
        if (updatePhoto != null) {
            SecondaryDataWriter.writePhoto(resolver, primaryRawContactId, updatePhoto)
        } else if (existingContact.photo?.thumbnail != null || existingContact.photo?.fullPhoto != null) {
            SecondaryDataWriter.clearPhoto(resolver, contactId.toLong(), rawContactIds)
        }

        // A null reply signals success.
        reply(result, null)
    }
}
