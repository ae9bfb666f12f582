/*
 * Turns a filter map into a list of contact ids by querying the Android contacts provider.
 * findContacts picks one criterion in a fixed priority (id, name, phone, email, group) and passes
 * it to a query helper. Each helper builds a URI, selection and arguments and hands them to
 * queryContactIds, which reads one id column and removes duplicates. The object keeps no state
 * between calls.
 */
package app.contacts

import android.content.ContentResolver
import android.net.Uri
import android.provider.ContactsContract

/**
 * Queries the Android contacts provider for the ids of contacts
 * matching a filter.
 */
object ContactSource {

    /**
     * The name is encoded into the filter URI path rather than bound as a selection argument, and
     * the query is limited to the default directory.
     */
    fun queryByName(contentResolver: ContentResolver, nameFilter: String) =
        queryContactIds(
            contentResolver,
            Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(nameFilter))
                .buildUpon()
                .appendQueryParameter(
                    ContactsContract.DIRECTORY_PARAM_KEY,
                    ContactsContract.Directory.DEFAULT.toString()
                )
                .build(),
            ContactsContract.Contacts._ID,
            arrayOf(ContactsContract.Contacts._ID)
        )

    /**
     * Substring match on either the raw or the normalized number, so the same filter is bound
     * twice, once per placeholder; for example, "555" becomes "%555%".
     */
    fun queryByPhone(contentResolver: ContentResolver, phoneFilter: String) =
        queryContactIds(
            contentResolver,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            arrayOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID),
            selection = "${ContactsContract.CommonDataKinds.Phone.NUMBER} LIKE ? OR " +
                    "${ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER} LIKE ?",
            selectionArgs = arrayOf("%$phoneFilter%", "%$phoneFilter%")
        )

    /**
     * Substring match against the Email rows' DATA1 column.
     */
    fun queryByEmail(contentResolver: ContentResolver, emailFilter: String) =
        queryContactIds(
            contentResolver,
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            arrayOf(ContactsContract.CommonDataKinds.Email.CONTACT_ID),
            selection = "${ContactsContract.CommonDataKinds.Email.DATA1} LIKE ?",
            selectionArgs = arrayOf("%$emailFilter%")
        )

    /**
     * Returns contacts that belong to any of groupIds, optionally narrowed to contactIds.
     */
    fun queryByGroup(
        contentResolver: ContentResolver,
        groupIds: List<String>,
        contactIds: List<String>?
    ): List<String> {
        val placeholders = groupIds.joinToString(",") { "?" }
        val selection = mutableListOf("${ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID} IN ($placeholders)")
        val args = mutableListOf<String>().apply { addAll(groupIds) }

        // A null or empty contactIds applies no contact restriction.
        if (!contactIds.isNullOrEmpty()) {
            val contactPlaceholders = contactIds.joinToString(",") { "?" }
            selection.add("${ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID} IN ($contactPlaceholders)")
            args.addAll(contactIds)
        }

        // For example, groups [3,7] with contacts [12] give "GROUP_ROW_ID IN (?,?) AND CONTACT_ID
        // IN (?) AND MIMETYPE = ?".
        val finalSelection = selection.joinToString(" AND ") + " AND " +
                "${ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE} = ?"
        // The mime type goes last so it binds to the final placeholder; it keeps only
        // group-membership Data rows.
        val finalArgs = (args + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE).toTypedArray()

        return queryContactIds(
            contentResolver,
            ContactsContract.Data.CONTENT_URI,
            ContactsContract.Data.CONTACT_ID,
            arrayOf(ContactsContract.Data.CONTACT_ID),
            selection = finalSelection,
            selectionArgs = finalArgs
        )
    }

    fun queryContactIds(
        contentResolver: ContentResolver,
        uri: Uri,
        contactIdColumn: String,
        projection: Array<String>,
        selection: String? = null,
        selectionArgs: Array<String>? = null
    ): List<String> {
        // use closes the cursor, including on the early return below; a null cursor falls through
        // to an empty list.
        contentResolver.query(uri, projection, selection, selectionArgs, null)?.use { cursor ->
            val idIndex = cursor.getColumnIndex(contactIdColumn)
            // If the id column is missing from the result, the method returns an empty list
            // instead of reading.
            if (idIndex < 0) return emptyList()
            // One contact can span many Data or Phone rows, so a set removes duplicate ids while
            // keeping first-seen order.
            val ids = mutableSetOf<String>()
            while (cursor.moveToNext()) {
                val id = cursor.getString(idIndex)
                if (id != null) ids.add(id)
            }
            return ids.toList()
        }
        return emptyList()
    }

    fun findContacts(
        contentResolver: ContentResolver,
        query: Map<String, Any?>?
    ): FilterResult {
        // A null result, whether from here or from no recognized key, differs from an empty match
        // list.
        if (query == null) return FilterResult(null)

        val contactIds = when {
            // A value under "id" that is not a List gives null; the elements are not checked.
            query["id"] != null -> query["id"] as? List<String>
            // The as String casts throw if the value is not a String.
            query["name"] != null -> queryByName(contentResolver, query["name"] as String)
            query["phone"] != null -> queryByPhone(contentResolver, query["phone"] as String)
            query["email"] != null -> queryByEmail(contentResolver, query["email"] as String)
            // A single group id is wrapped in a list, with no contact narrowing.
            query["group"] != null -> queryByGroup(contentResolver, listOf(query["group"] as String), null)
            else -> null
        }

        return FilterResult(contactIds)
    }

}
