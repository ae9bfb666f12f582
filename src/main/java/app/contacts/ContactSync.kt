/*
 * Turns an old and a new list of contact entries of one kind into insert, update and delete
 * operations for a single raw contact, appending them to a list the caller owns. Each entry kind
 * supplies a dataId getter, an insert builder and its own update and delete members, and all of
 * them are fed into one generic diff. The diff matches entries by dataId: old entries with a
 * dataId are updated or deleted, and new entries without one are inserted against rawContactId.
 * Several add helpers can share one ops list, so operations pile up in call order, and nothing is
 * applied here.
 */
package app.contacts

import model.Email
import model.Event
import model.Note
import model.Organization
import model.Phone
import model.PostalAddress
import model.Relation
import model.SocialMedia
import model.Website

import android.content.ContentProviderOperation

/**
 * Builds the ContentProviderOperations that bring the data rows of a raw
 * contact from an old set of entries to a new one.
 */
object ContactSync {

    // ---- Event ----

    fun buildEventOperation(event: Event, rawContactId: Long) =
        event.toInsertOperation(rawContactId)

    /**
     * The dataId getters exist to be passed as function references; diffByDataId treats a null
     * result as an entry to insert and a non-null one as a key for matching old entries.
     */
    fun getEventDataId(event: Event): String? =
        event.dataId

    // ---- Note ----

    fun getNoteDataId(note: Note): String? =
        note.dataId

    /**
     * The build wrappers pass rawContactId on to toInsertOperation. Only inserts need it, because
     * the update and delete references take the item alone.
     */
    fun buildNoteOperation(note: Note, rawContactId: Long) =
        note.toInsertOperation(rawContactId)

    // ---- Organization ----

    fun getOrganizationDataId(organization: Organization): String? =
        organization.dataId

    fun buildOrganizationOperation(organization: Organization, rawContactId: Long) =
        organization.toInsertOperation(rawContactId)

    // ---- Phone ----

    fun getPhoneDataId(phone: Phone): String? =
        phone.dataId

    fun buildPhoneOperation(phone: Phone, rawContactId: Long) =
        phone.toInsertOperation(rawContactId)

    // ---- Relation ----

    fun getRelationDataId(relation: Relation): String? =
        relation.dataId

    fun buildRelationOperation(relation: Relation, rawContactId: Long) =
        relation.toInsertOperation(rawContactId)

    // ---- SocialMedia ----

    fun getSocialMediaDataId(socialMedia: SocialMedia): String? =
        socialMedia.dataId

    fun buildSocialMediaOperation(socialMedia: SocialMedia, rawContactId: Long) =
        socialMedia.toInsertOperation(rawContactId)

    // ---- Website ----

    fun getWebsiteDataId(website: Website): String? =
        website.dataId

    fun buildWebsiteOperation(website: Website, rawContactId: Long) =
        website.toInsertOperation(rawContactId)

    // ---- PostalAddress ----

    fun getAddressDataId(address: PostalAddress): String? =
        address.dataId

    fun buildAddressOperation(address: PostalAddress, rawContactId: Long) =
        address.toInsertOperation(rawContactId)

    // ---- Email ----

    fun getEmailDataId(email: Email): String? =
        email.dataId

    /**
     * Email follows the same getter and insert pairing as the other eight kinds above.
     */
    fun buildEmailOperation(email: Email, rawContactId: Long) =
        email.toInsertOperation(rawContactId)

    // ---- Generic diff ----

    /**
     * Diffs [oldList] against [newList] by dataId, appending the resulting
     * ContentProviderOperations into [ops].
     *
     * - Items present in both lists (same dataId) -> UPDATE
     * - Items in oldList but not newList (has dataId) -> DELETE
     * - Items in newList without a dataId -> INSERT (via [toInsert])
     */
    fun <T> diffByDataId(
        ops: MutableList<ContentProviderOperation>,
        oldList: List<T>,
        newList: List<T>,
        rawContactId: Long,
        getDataId: (T) -> String?,
        toInsert: (T, Long) -> ContentProviderOperation,
        toUpdate: (T) -> ContentProviderOperation,
        toDelete: (T) -> ContentProviderOperation
    ) {
        // associateBy keeps the last item for a repeated key, so two old entries sharing a dataId
        // yield a single operation. Every old entry with a null dataId lands under one null key,
        // which the loop below skips. The map keeps the order in which each key first appears, so
        // update and delete operations follow oldList order.
        val oldById = oldList
            .associateBy { getDataId(it) }
        // Lookups below use only non-null keys, so a null entry here is never read. If newList
        // repeats a dataId, the last such item is the one updated. A new item whose dataId does
        // not appear in oldList gets no operation at all.
        val newById = newList
            .associateBy { getDataId(it) }

        // Updates and deletes: entries originally present in the raw contact
        oldById.forEach { (dataId, oldItem) ->
            if (dataId != null) {
                val updatedItem = newById[dataId]
                // The update is built from the new item and the delete from the old one. For
                // example, old [A "1", B "2"] and new [A' "1", C null] give update(A'), delete(B),
                // and then insert(C) from the loop below.
                ops.add(if (updatedItem != null) toUpdate(updatedItem) else toDelete(oldItem))
            }
        }

        // Inserts: new items that didn't exist before
        newList
            .filter { getDataId(it) == null }
            .forEach { ops.add(toInsert(it, rawContactId)) }
    }

    // ---- Per-type collection helpers ----

    fun addEventOperations(
        ops: MutableList<ContentProviderOperation>,
        oldList: List<Event>,
        newList: List<Event>,
        rawContactId: Long
    ) = diffByDataId(
        ops, oldList, newList, rawContactId,
        ::getEventDataId, ::buildEventOperation,
        Event::toUpdateOperation, Event::toDeleteOperation
    )

    /**
     * Each add helper only binds one type's getter, builder and member references to diffByDataId,
     * so supporting another entry kind takes a getter, a builder and one more such helper.
     */
    fun addNoteOperations(
        ops: MutableList<ContentProviderOperation>,
        oldList: List<Note>,
        newList: List<Note>,
        rawContactId: Long
    ) = diffByDataId(
        ops, oldList, newList, rawContactId,
        ::getNoteDataId, ::buildNoteOperation,
        Note::toUpdateOperation, Note::toDeleteOperation
    )

    fun addOrganizationOperations(
        ops: MutableList<ContentProviderOperation>,
        oldList: List<Organization>,
        newList: List<Organization>,
        rawContactId: Long
    ) = diffByDataId(
        ops, oldList, newList, rawContactId,
        ::getOrganizationDataId, ::buildOrganizationOperation,
        Organization::toUpdateOperation, Organization::toDeleteOperation
    )

    fun addPhoneOperations(
        ops: MutableList<ContentProviderOperation>,
        oldList: List<Phone>,
        newList: List<Phone>,
        rawContactId: Long
    ) = diffByDataId(
        ops, oldList, newList, rawContactId,
        ::getPhoneDataId, ::buildPhoneOperation,
        Phone::toUpdateOperation, Phone::toDeleteOperation
    )

    fun addRelationOperations(
        ops: MutableList<ContentProviderOperation>,
        oldList: List<Relation>,
        newList: List<Relation>,
        rawContactId: Long
    ) = diffByDataId(
        ops, oldList, newList, rawContactId,
        ::getRelationDataId, ::buildRelationOperation,
        Relation::toUpdateOperation, Relation::toDeleteOperation
    )

    fun addSocialMediaOperations(
        ops: MutableList<ContentProviderOperation>,
        oldList: List<SocialMedia>,
        newList: List<SocialMedia>,
        rawContactId: Long
    ) = diffByDataId(
        ops, oldList, newList, rawContactId,
        ::getSocialMediaDataId, ::buildSocialMediaOperation,
        SocialMedia::toUpdateOperation, SocialMedia::toDeleteOperation
    )

    fun addWebsiteOperations(
        ops: MutableList<ContentProviderOperation>,
        oldList: List<Website>,
        newList: List<Website>,
        rawContactId: Long
    ) = diffByDataId(
        ops, oldList, newList, rawContactId,
        ::getWebsiteDataId, ::buildWebsiteOperation,
        Website::toUpdateOperation, Website::toDeleteOperation
    )

    fun addAddressOperations(
        ops: MutableList<ContentProviderOperation>,
        oldList: List<PostalAddress>,
        newList: List<PostalAddress>,
        rawContactId: Long
    ) = diffByDataId(
        ops, oldList, newList, rawContactId,
        ::getAddressDataId, ::buildAddressOperation,
        PostalAddress::toUpdateOperation, PostalAddress::toDeleteOperation
    )

    /**
     * Like every helper here, this only appends and never clears ops, so Email operations follow
     * whatever earlier calls added to the same list.
     */
    fun addEmailOperations(
        ops: MutableList<ContentProviderOperation>,
        oldList: List<Email>,
        newList: List<Email>,
        rawContactId: Long
    ) = diffByDataId(
        ops, oldList, newList, rawContactId,
        ::getEmailDataId, ::buildEmailOperation,
        Email::toUpdateOperation, Email::toDeleteOperation
    )
}
