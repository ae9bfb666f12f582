/*
 * Updates many contacts in one call. Every contact with an id is checked first for raw contacts,
 * existence and read-only properties, and no write happens until those checks pass. The loop then
 * builds operations per contact and accumulates them, flushing whenever the next contact would
 * push the pending list past 200 operations. Photo writes and clears are collected and applied
 * only after the final flush succeeds. pendingOperations and batchError are Ref holders shared
 * with flushBatch. This lets it swap in a fresh list and report failure. After a failure the error
 * has already been replied, so the handler returns without replying again.
 */
package app.contacts3

import model.Contact
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.Context
import android.provider.ContactsContract
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref
import app.contacts.ContactAccounts
import app.contacts.ContactOperations
import app.contacts.ContactsLoader
import app.contacts.PropertySets
import app.contacts.ReadOnlyChecker
import app.contacts.SecondaryDataWriter
import app.database.BatchRunner
import channel.ContactsMethodHandler

class ContactsUpdateHandler(context: Context, executor: ExecutorService) :
    ContactsMethodHandler(context, executor) {
    companion object {
        private fun flushBatch(
            operations: Ref.ObjectRef<MutableList<ContentProviderOperation>>,
            hasError: Ref.BooleanRef,
            resolver: ContentResolver?,
            handler: ContactsUpdateHandler,
            result: MethodChannel.Result
        ) {
            // Nothing happens when the list is empty or an earlier error is set. The list is
            // replaced after both success and failure.
            if (operations.element.isNotEmpty() && !hasError.element) {
                try {
                    BatchRunner.applyBatch(resolver!!, ContactsContract.AUTHORITY, operations.element)
                } catch (e: Exception) {
                    handler.replyError(result, "Failed to apply batch: ${e.message}")
                    hasError.element = true
                }
                operations.element = ArrayList()
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        @Suppress("UNCHECKED_CAST")
        val contactsMaps = call.argument<List<Map<String, Any?>>>("contacts")!!

        val resolver = context.contentResolver
        val contacts = contactsMaps.map { Contact.fromMap(it) }
        val contactIds = contacts.mapNotNull { it.id }
        // When no contact has an id, nothing is written and success is replied.
        if (contactIds.isEmpty()) {
            reply(result, null)
            return
        }

        val properties = PropertySets.fromContacts(contacts)
        val rawContactIdsByContactId = ContactAccounts.getRawContactIdsMap(resolver!!, contactIds)

        val idsWithoutRawContacts = contactIds.filter {
            // A missing map entry and an empty raw contact list both count as having no raw
            // contacts.
            !rawContactIdsByContactId.containsKey(it) || rawContactIdsByContactId[it]!!.isEmpty()
        }
        if (idsWithoutRawContacts.isNotEmpty()) {
            replyError(result, "No raw contacts found for contact(s): ${idsWithoutRawContacts.joinToString(", ")}")
            return
        }

        val existingContactsById = ContactsLoader.loadContactsById(resolver, contactIds, properties, rawContactIdsByContactId)

        val missingIds = contactIds.filter { !existingContactsById.containsKey(it) }
        if (missingIds.isNotEmpty()) {
            replyError(result, "Contact(s) not found: ${missingIds.joinToString(", ")}")
            return
        }

        val contactPairs = contacts.mapNotNull { updateContact ->
            val existingContact = existingContactsById[updateContact.id] ?: return@mapNotNull null
            Pair(existingContact, updateContact)
        }
        val readOnlyProperties = ReadOnlyChecker.findReadOnlyProperties(resolver, contactPairs, properties)
        if (readOnlyProperties.isNotEmpty()) {
            replyError(result, "Contact(s) have read-only properties that cannot be updated", "read_only_contact",
                mapOf("properties" to readOnlyProperties.sorted()))
            return
        }

        val pendingOperations = Ref.ObjectRef<MutableList<ContentProviderOperation>>()
        pendingOperations.element = ArrayList()

        val photosWrites = mutableListOf<Pair<Long, ByteArray>>()
        val photosClears = mutableListOf<Pair<Long, List<Long>>>()
        val batchError = Ref.BooleanRef()
        // The default account is fetched once and reused by every contact's lambda.
        val defaultAccount = ContactAccounts.getDefaultAccount(resolver)
        for (updateContact in contacts) {
            // Returns right away after an error, because the error reply has already been sent.
            if (batchError.element) return

            val contactId = updateContact.id
            if (contactId == null) {
                // A contact without an id passes the earlier checks, which use only ids, but it
                // stops the loop here.
                replyError(result, "Contact ID is required for update")
                batchError.element = true
                return
            }

            val rawContactIds = rawContactIdsByContactId[contactId]!!
            val existingContact = existingContactsById[contactId]!!

            val primaryRawContactId = ContactAccounts.getPrimaryRawContactId(resolver, existingContact, contactId, rawContactIds) {
                defaultAccount
            }

            val operations = ContactOperations.buildUpdateOperations(resolver, existingContact, updateContact, properties, primaryRawContactId)
            // Apply what is pending before the batch would exceed 200 operations
            if (pendingOperations.element.isNotEmpty() && pendingOperations.element.size + operations.size > 200) {
                flushBatch(pendingOperations, batchError, resolver, this, result)
                if (batchError.element) return
            }
            pendingOperations.element.addAll(operations)

            // Photos are written after the batch; an existing photo is cleared when the update has none
            val photoData = updateContact.photo?.fullPhoto ?: updateContact.photo?.thumbnail
            if (photoData != null) {
                photosWrites.add(Pair(primaryRawContactId, photoData))
            } else if (existingContact.photo?.thumbnail != null || existingContact.photo?.fullPhoto != null) {
                photosClears.add(Pair(contactId.toLong(), rawContactIds))
            }
        }

        // This flushes the operations left over from the last contacts.
        flushBatch(pendingOperations, batchError, resolver, this, result)
        if (batchError.element) return

        // Photo writes for all contacts go in one call, and clears are made one contact at a time.
        SecondaryDataWriter.writePhotos(resolver, photosWrites)

        for ((contactId, rawContactIds) in photosClears) {
            SecondaryDataWriter.clearPhoto(resolver, contactId, rawContactIds)
        }

        // A single null reply covers the whole list once every batch and photo step has completed.
        reply(result, null)
    }
}
