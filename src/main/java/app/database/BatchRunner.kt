package app.database

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver

object BatchRunner {
    /** Ids per query, so that an IN list stays well under SQLite's 999 bound parameters. */
    const val BATCH_SIZE = 500

    fun forEachBatch(ids: List<String>, action: (List<String>) -> Unit) {
        ids.chunked(BATCH_SIZE).forEach(action)
    }

    fun applyBatch(
        resolver: ContentResolver,
        authority: String,
        operations: List<ContentProviderOperation>,
    ): Array<ContentProviderResult> = resolver.applyBatch(authority, ArrayList(operations))
}
