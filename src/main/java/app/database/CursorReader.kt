/*
 * Reads a named column from the cursor's current row. It gives null both when the column is not in
 * the projection, where getColumnIndex returns -1, and when the value is SQL NULL.
 */
package app.database

import android.database.Cursor

/** Reads columns by name; a column missing from the cursor reads as null. */
object CursorReader {
    fun getString(cursor: Cursor, column: String): String? {
        val index = cursor.getColumnIndex(column)
        return if (index < 0 || cursor.isNull(index)) null else cursor.getString(index)
    }

    /**
     * Either case falls back to default, so a missing column gives default.
     */
    fun getString(cursor: Cursor, column: String, default: String): String = getString(cursor, column) ?: default

    fun getLong(cursor: Cursor, column: String): Long? {
        val index = cursor.getColumnIndex(column)
        return if (index < 0 || cursor.isNull(index)) null else cursor.getLong(index)
    }

    fun getBlob(cursor: Cursor, column: String): ByteArray? {
        val index = cursor.getColumnIndex(column)
        return if (index < 0 || cursor.isNull(index)) null else cursor.getBlob(index)
    }
}
