/*
 * Answers whether the app currently holds the contacts read or write permission, each by comparing
 * the platform's self-permission check with PERMISSION_GRANTED.
 */
package permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionChecks {
    fun hasReadContacts(context: Context) = isGranted(context, Manifest.permission.READ_CONTACTS)

    fun hasWriteContacts(context: Context) = isGranted(context, Manifest.permission.WRITE_CONTACTS)

    private fun isGranted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
