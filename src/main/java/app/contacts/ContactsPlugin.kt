/*
 * Owns one method channel and routes each call by the text before its first dot to a domain
 * handler, passing the rest as the method name with the same arguments. onAttachedToEngine builds
 * every handler around one single-thread executor and registers the channel. onDetachedFromEngine
 * unhooks the channel, shuts the executor down and empties the domains. The three screen handlers
 * are also kept as setBinding references, so the activity callbacks can hand each the current
 * binding, or null while no activity is attached.
 */
package app.contacts

import app.accounts.plugin.AccountsPlugin
import app.contacts2.ContactGroupsPlugin
import app.contacts3.ContactUpdateHandler
import app.contacts3.ContactsGetAllHandler
import app.contacts3.ContactsGetHandler
import app.contacts3.ContactsInsertHandler
import app.contacts3.ContactsUpdateHandler
import channel.ContactsMethodHandler
import channel.MapChannelPlugin
import contacts.intent.ContactInsertHandler
import contacts.intent.ContactPickerHandler
import contacts.intent.ContactViewHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The contacts plug-in: one method channel whose calls are named "domain.method"; the domain picks
 * the handler map (accounts, contacts, screens, groups) and the method its handler. The system
 * screens get the activity binding for their results.
 */
class ContactsPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    /**
     * Shared by every handler built on attach; shut down and dropped on detach.
     */
    private var executor: ExecutorService? = null
    private var domains: Map<String, MethodChannel.MethodCallHandler> = emptyMap()
    private var screens: List<(ActivityPluginBinding?) -> Unit> = emptyList()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        // Any work the handlers submit to it runs one task at a time, in submission order.
        val executor = Executors.newSingleThreadExecutor().also { executor = it }
        val creator = ContactInsertHandler(context, executor)
        val picker = ContactPickerHandler(context, executor)
        val viewer = ContactViewHandler(context, executor, null)
        // The same objects are registered under "screens" below, so the bindings set through these
        // references reach the handlers serving showCreator, showPicker and showViewer.
        screens = listOf(creator::setBinding, picker::setBinding, viewer::setBinding)
        domains = mapOf(
            "accounts" to AccountsPlugin(context, executor),
            "contacts" to handlers(
                "get" to ContactsGetHandler(context, executor),
                "getAll" to ContactsGetAllHandler(context, executor),
                "update" to ContactUpdateHandler(context, executor),
                "updateAll" to ContactsUpdateHandler(context, executor),
                "insert" to ContactsInsertHandler(context, executor),
            ),
            "screens" to handlers("showCreator" to creator, "showPicker" to picker, "showViewer" to viewer),
            "groups" to ContactGroupsPlugin(context, executor),
        )
        // Registered last, once the domains are filled, so no call can reach an empty map.
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        executor?.shutdown()
        executor = null
        domains = emptyMap()
    }

    /**
     * Only the first dot splits: "contacts.getAll" goes to domain "contacts" as "getAll", and
     * "a.b.c" goes to "a" as "b.c". A name without a dot, even one equal to a domain such as
     * "contacts", answers notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val domain = domains[call.method.substringBefore('.')]
        if (domain == null || '.' !in call.method) return result.notImplemented()
        domain.onMethodCall(MethodCall(call.method.substringAfter('.'), call.arguments), result)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) = screens.forEach { it(binding) }

    /**
     * A config-change detach and a full detach both set the bindings to null.
     */
    override fun onDetachedFromActivityForConfigChanges() = screens.forEach { it(null) }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = screens.forEach { it(binding) }

    override fun onDetachedFromActivity() = screens.forEach { it(null) }

    /**
     * Wraps name-to-handler pairs in an anonymous MapChannelPlugin; the contacts and screens
     * domains are built this way.
     */
    private fun handlers(vararg entries: Pair<String, ContactsMethodHandler>) =
        object : MapChannelPlugin() {
            override val handlers = mapOf(*entries)
        }

    companion object {
        /**
         * The Dart side must open its channel under this same name.
         */
        const val CHANNEL = "cn.galbelia.app/contacts"
    }
}
