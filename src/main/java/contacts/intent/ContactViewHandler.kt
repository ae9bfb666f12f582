/*
 * Opens the system contact viewer for a contact id passed over the channel and replies null as
 * soon as the viewer is started, without waiting for it to close.
 */
package contacts.intent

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
 * `showViewer()` — launches the system viewer for the given contactId.
 */
internal class ContactViewHandler(
    context: Context,
    executor: ExecutorService,
    private var binding: ActivityPluginBinding?,
) : ContactsMethodHandler(context, executor) {
    /**
     * The binding can be replaced or cleared, and the activity is read from it on each call.
     */
    fun setBinding(binding: ActivityPluginBinding?) {
        this.binding = binding
    }

    @Suppress("ReturnCount") // invalid-arg and no-activity guards are independent early returns
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val contactId = call.argument<String>("contactId")!!
        // The id must parse as a Long. For example, "42" gives a content URI ending in /42, while
        // "abc" yields null and the "Invalid contactId" error.
        val uri =
            contactId.toLongOrNull()?.let {
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, it)
            }
        if (uri == null) {
            replyError(result, "Invalid contactId")
            return
        }

        val currentActivity = binding?.activity
        if (currentActivity == null) {
            replyError(result, "No activity")
            return
        }

        // The viewer is started through mainHandler, so the reply is sent from launchViewIntent
        // after startActivity returns.
        mainHandler.post { launchViewIntent(currentActivity, uri, this, result) }
    }

    companion object {
        fun launchViewIntent(
            activity: Activity,
            uri: Uri,
            handler: ContactViewHandler,
            result: MethodChannel.Result,
        ) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            handler.reply(result, null)
        }
    }
}
