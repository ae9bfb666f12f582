// The start command: launches MainActivity under Robolectric with the Flutter stand-in, as Android
// does, and plays the Dart side from a script (see README). Each reply, error and event is printed
// as it comes; the run ends by destroying the activity.
package run

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.view.WindowManager
import app.device.TransferJob
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.FlutterException
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import stubs.bluetooth.PermissionCheckingLeScanner
import stubs.calendar.CalendarProviderStandIn
import stubs.contacts.ContactsProviderStandIn
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.mcumgr.McuMgrDevice
import stubs.media.MediaStoreStandIn
import stubs.recorder.StandInRecorder
import stubs.wifi.WifiDevice

object Start {
  @JvmStatic
  fun main(args: Array<String>) {
    require(args.size == 1) { "usage: Start SCRIPT" }
    System.setProperty("start.script", File(args[0]).absolutePath)
    val result = JUnitCore().run(StartRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
  }
}

// Real image codecs, as on a phone (the legacy mode makes up a bitmap for a file that isn't there),
// and Android 12's rule that an LE scan needs BLUETOOTH_SCAN.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PermissionCheckingLeScanner::class])
@RunWith(RobolectricTestRunner::class)
class StartRun {
  @Test
  fun play() {
    Player(File(System.getProperty("start.script")).readLines()).play()
  }
}

/**
 * Script lines (blank lines and lines starting with # are skipped):
 *   launch [{extras}]            start MainActivity with these launch-intent extras (else at the first call;
 *                                again after destroy)
 *   call CHANNEL METHOD [json]   send a method call; its reply is printed when it comes
 *                                (ending with `> NAME`, $NAME in later lines stands for the reply)
 *   listen CHANNEL [json]        listen on an event channel; its events are printed as they come
 *   cancel CHANNEL               stop listening
 *   permission grant|deny        answer the pending permission request as a user would
 *   result ok|canceled [{extras}] answer the pending activity result
 *   intent {extras}              deliver a new intent to the running activity
 *   answer CHANNEL [json]        answer native calls on CHANNEL with this value, printing each call
 *   alarm                        when the next alarm is due, Android fires it (its broadcast or activity)
 *   tap TITLE                    tap the shown notification with this title: its intent is sent
 *   notifications                print the notifications shown
 *   window                       print whether the activity's window is secure (FLAG_SECURE)
 *   started                      print the activities the app started since the last look (dialogs aside)
 *   wait MS                      pump the main looper for MS milliseconds
 *   list PATH                    print the files and folders under a folder of the phone
 *   destroy                      destroy the activity now (otherwise done at the end)
 * Lines before launch may set up stand-ins: see [StandIns].
 * JSON whole numbers cross as Integer when they fit, else Long; {"$hex": "..."} stands for bytes.
 */
class Player(private val lines: List<String>) {
  private var controller: ActivityController<out Activity>? = null
  private var dart: DartSide? = null
  private var destroyed = false
  private val pending = mutableListOf<Pair<String, DartSide.Reply>>()
  private val listening = mutableMapOf<String, Pair<DartSide.Events, Int>>()

  fun play() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    StandIns.start()
    val files = RuntimeEnvironment.getApplication().filesDir.absolutePath
    for (raw in lines) {
      val line = named(raw.trim().replace("\$FILES", files))
      if (line.isEmpty() || line.startsWith("#")) continue
      val (word, rest) = line.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
      when (word) {
        "launch" -> launch(if (rest.isBlank()) null else JSONObject(rest))
        "call" -> {
          val name = Regex("\\s+>\\s*(\\w+)$").find(rest)
          val parts = rest.removeSuffix(name?.value ?: "").split(Regex("\\s+"), limit = 3)
          val reply = dart().call(parts[0], parts[1], parts.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) })
          pending += "${parts[0]} ${parts[1]}" to reply
          name?.let { kept[it.groupValues[1]] = reply }
        }
        "listen" -> {
          val parts = rest.split(Regex("\\s+"), limit = 2)
          listening[parts[0]] = dart().listen(parts[0], parts.getOrNull(1)?.let { fromJson(JSONTokener(it).nextValue()) }) to 0
        }
        "cancel" -> {
          dart().cancel(rest)
          flush()
          listening.remove(rest)
        }
        "permission" -> answerPermission(rest == "grant")
        "result" -> answerResult(rest)
        "intent" -> {
          settle()
          controller ?: launch(null)
          controller!!.newIntent(Intent().putExtras(extras(JSONObject(rest))))
        }
        "answer" -> rest.split(Regex("\\s+"), limit = 2).let { parts ->
          val value = parts.getOrNull(1)?.let { fromJson(JSONTokener(it).nextValue()) }
          dart().onCall(parts[0]) { println("native call: ${parts[0]} ${it.method} ${toJson(it.arguments)}"); value }
        }
        "alarm" -> { settle(); fireAlarm() }
        "tap" -> { settle(); tap(rest) }
        "notifications" -> { settle(); showNotifications() }
        "started" -> {
          settle()
          generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList().asReversed()
            .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach { println("started: ${it.action ?: it.component?.className} ${it.data ?: ""}".trim()) }
        }
        "window" -> { settle(); println("window: " + if (controller!!.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) "secure" else "not secure") }
        "wait" -> pump(rest.toLong())
        "list" -> println("files: $rest ${File(rest).walk().drop(1).map { it.relativeTo(File(rest)).path + if (it.isDirectory) "/" else "" }.sorted().toList()}")
        "destroy" -> destroy()
        else -> if (!StandIns.setUp(word, rest)) error("unknown script line: $line")
      }
      flush()
    }
    settle()
    destroy()
    pending.forEach { println("no reply: ${it.first}") }
  }

  private val kept = mutableMapOf<String, DartSide.Reply>()

  /** $NAME in a line stands for the reply kept by `call ... > NAME`, once it has come. */
  private fun named(line: String) = Regex("\\$(\\w+)").replace(line) { match ->
    val reply = kept[match.groupValues[1]] ?: return@replace match.value
    DartSide.pumpUntil(10_000) { flush(); reply.done }
    toJson(reply.value)
  }

  private fun launch(extras: JSONObject?, started: Intent? = null) {
    check(controller == null || destroyed) { "already launched" }
    destroyed = false
    val activity = Class.forName("cn.galbelia.app.MainActivity").asSubclass(Activity::class.java)
    val intent = started ?: Intent(RuntimeEnvironment.getApplication(), activity)
    extras?.let { intent.putExtras(extras(it)) }
    controller = Robolectric.buildActivity(activity, intent).setup()
    dart = DartSide((controller!!.get() as FlutterActivity).flutterEngine!!)
    println("launched")
  }

  private fun dart(): DartSide {
    if (dart == null) launch(null)
    return dart!!
  }

  private fun destroy() {
    if (destroyed) return
    controller?.pause()?.stop()?.destroy() ?: return
    destroyed = true
    flush()
    println("destroyed")
    // The engine is gone; the Dart side keeps its messenger, which now answers nothing.
  }

  /** Waits for the replies still to come. */
  private fun settle() = DartSide.pumpUntil(10_000) { flush(); pending.isEmpty() }

  private fun pump(ms: Long) = DartSide.pumpUntil(ms) { flush(); false }

  /** Prints what has arrived since the last flush. */
  private fun flush() {
    val done = pending.filter { it.second.done }
    pending.removeAll(done)
    for ((name, reply) in done) {
      println(
        when {
          reply.notImplemented -> "notImplemented: $name"
          reply.error != null -> "error: $name ${errorJson(reply.error!!)}"
          else -> "reply: $name ${toJson(reply.value)}"
        }
      )
    }
    for ((channel, seen) in listening.entries.toList()) {
      val (events, count) = seen
      events.items.drop(count).forEach {
        println(if (it is FlutterException) "event error: $channel ${errorJson(it)}" else "event: $channel ${toJson(it)}")
      }
      listening[channel] = events to events.items.size
    }
  }

  private val notificationManager get() = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!

  /** Waits (in real time, the phone's clock) for the next alarm's time, then fires it as Android does. */
  private fun fireAlarm() {
    val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
    val alarm = alarms.peekNextScheduledAlarm() ?: error("no alarm set")
    DartSide.pumpUntil(alarm.triggerAtTime - System.currentTimeMillis()) { flush(); false }
    alarms.fireAlarm(alarm)
    println("alarm fired: ${alarm.operation?.let { shadowOf(it).savedIntent.action }} set for ${alarm.triggerAtTime}")
  }

  private fun showNotifications() {
    val shown = notificationManager.activeNotifications.map { it.notification.extras }
    if (shown.isEmpty()) println("notifications: none")
    shown.forEach { println("notification: ${it.getString(Notification.EXTRA_TITLE)}: ${it.getCharSequence(Notification.EXTRA_TEXT)}") }
  }

  /** Taps a shown notification: its content intent is sent, an activity it starts reaches the app. */
  private fun tap(title: String) {
    val app = RuntimeEnvironment.getApplication()
    val shown = notificationManager.activeNotifications.firstOrNull { it.notification.extras.getString(Notification.EXTRA_TITLE) == title }
      ?: error("no notification shown titled $title")
    shadowOf(app).clearNextStartedActivities()
    shown.notification.contentIntent.send()
    if (shown.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notificationManager.cancel(shown.tag, shown.id)
    val started = shadowOf(app).nextStartedActivity
    println("tapped: $title -> ${started?.component?.className} ${started?.extras?.let { b -> toJson(b.keySet().associateWith { b.get(it) }) }}")
    if (started == null) return
    if (controller == null || destroyed) launch(null, started) else controller!!.newIntent(started)
  }

  private var answeredPermission: Any? = null
  private val denied = mutableSetOf<String>()

  private fun answerPermission(grant: Boolean) {
    val activity = controller?.get() ?: error("no activity")
    DartSide.pumpUntil(5_000) { flush(); shadowOf(activity).lastRequestedPermission.let { it != null && it !== answeredPermission } }
    val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answeredPermission }
      ?: error("no permission request pending")
    answeredPermission = request
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
    // As Android 11+: refused once, the app may ask again (with a rationale); refused twice, it may not.
    else request.requestedPermissions.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, denied.add(it)) }
    val results = IntArray(request.requestedPermissions.size) {
      if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    }
    // The dialog's answer comes back as Android sends it: the activity result of its request, which
    // also ends the activity's pending request (another may follow).
    val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
    shadowOf(activity).receiveResult(activity.packageManager.buildRequestPermissionsIntent(request.requestedPermissions), Activity.RESULT_OK, answer)
    println("permission ${if (grant) "granted" else "denied"}: ${request.requestedPermissions.joinToString()}")
  }

  private fun answerResult(rest: String) {
    val activity = controller?.get() ?: error("no activity")
    val parts = rest.split(Regex("\\s+"), limit = 2)
    // Permission dialogs are answered by `permission` lines.
    val next = { generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS } }
    var started = next()
    DartSide.pumpUntil(5_000) { flush(); started = started ?: next(); started != null }
    started ?: error("no activity result pending")
    val code = if (parts[0] == "ok") Activity.RESULT_OK else Activity.RESULT_CANCELED
    val data = parts.getOrNull(1)?.let { json ->
      val obj = JSONObject(json)
      Intent().apply {
        obj.optString("data").takeIf { it.isNotEmpty() }?.let { setData(android.net.Uri.parse(it)) }
        obj.optJSONObject("extras")?.let { putExtras(extras(it)) }
      }
    }
    shadowOf(activity).receiveResult(started!!.intent, code, data)
    println("result ${parts[0]}: ${started!!.intent.action ?: started!!.intent.component}")
  }

  private fun extras(json: JSONObject) = android.os.Bundle().apply {
    json.keys().forEach { key ->
      when (val v = fromJson(json.get(key))) {
        is String -> putString(key, v)
        is Int -> putInt(key, v)
        is Long -> putLong(key, v)
        is Boolean -> putBoolean(key, v)
        is Double -> putDouble(key, v)
        else -> error("extra $key: unsupported value $v")
      }
    }
  }

  companion object {
    fun fromJson(value: Any?): Any? = when (value) {
      null, JSONObject.NULL -> null
      is JSONObject ->
        if (value.length() == 1 && value.has("\$hex")) hexBytes(value.getString("\$hex"))
        else value.keys().asSequence().associateWith { fromJson(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
      is Int -> value
      is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
      is Number -> value.toDouble()
      else -> value
    }

    fun toJson(value: Any?): String = when (value) {
      null -> "null"
      is String -> JSONObject.quote(value)
      is ByteArray -> "{\"\$hex\":\"${value.joinToString("") { "%02x".format(it) }}\"}"
      is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key.toString())}:${toJson(it.value)}" }
      is List<*> -> value.joinToString(",", "[", "]") { toJson(it) }
      is IntArray -> value.toList().let(::toJson)
      is LongArray -> value.toList().let(::toJson)
      is DoubleArray -> value.toList().let(::toJson)
      is FloatArray -> value.toList().let(::toJson)
      else -> value.toString()
    }

    private fun errorJson(e: FlutterException) = "${e.code} ${toJson(e.message)} ${toJson(e.details)}"

    private fun hexBytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
  }
}

/**
 * The stand-ins a run needs, started with it: the Android Keystore, the calendar, contacts and media
 * providers, the recorder (in Bluetooth range) and its Wi-Fi side, and an mcumgr device. Lines before
 * launch set them up:
 *   grant PERMISSION...          permissions the user granted before
 *   account TYPE NAME [default]  an account on the phone [the contacts' default account]
 *   insert URI {columns}         a row in a provider (calendars, events, attendees, ...)
 *   file PATH {"$hex": ...}      a file on the phone ($FILES in any line is the app's files folder)
 *   copy SOURCE PATH             a file of this machine copied onto the phone
 *   recorder {battery, charging, firmwareVersion, recordings: [{name, seconds}], ignore: [codes]}
 *     also {maxMtu, loseOtaPacket: n (the n-th firmware packet is lost), liveFrame: {"$hex": ...} (each live frame)}
 *   mcumgr {address, version, size, chunkDelayMs}  the mcumgr device, its running image, its flash's pace
 *   clock MS                     the phone's clock moves on
 *   wifiSetting {socketHost, fileDataPort, commandPort}  the app's setting for the recorder's Wi-Fi (else its stand-in's)
 * and at any point:
 *   recorder {...}               its battery and charging change as the recorder reports them
 *   recorder-tag / recorder-drop its tag button is pressed / its link drops (out of range)
 *   bluetooth off|on             the phone's Bluetooth is switched off (links drop) or on
 *   logcat                       logcat lines are printed from then on
 */
object StandIns {
  private val context get() = RuntimeEnvironment.getApplication()
  lateinit var recorder: StandInRecorder
  lateinit var wifi: WifiDevice
  private var mcumgr: McuMgrDevice? = null

  fun start() {
    // The phone: its storage is this machine's, and it has a microphone and Bluetooth LE.
    context.filesDir.let { ShadowStatFs.registerStats(it, (it.totalSpace / ShadowStatFs.BLOCK_SIZE).toInt(), 0, (it.usableSpace / ShadowStatFs.BLOCK_SIZE).toInt()) }
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    AndroidKeyStoreStandIn.install()
    CalendarProviderStandIn.install()
    ContactsProviderStandIn.install()
    MediaStoreStandIn.install(File(context.filesDir, "album"))
    recorder = StandInRecorder().install()
    wifi = WifiDevice.start(context, emptyMap())
    // The recorder's Wi-Fi side, and the app's setting that points at it.
    recorder.wifi = wifi
    TransferJob.wifiConfig = wifi.config()
    TransferJob.wifiPassword = wifi.password
    mcumgr(JSONObject())
  }

  fun setUp(word: String, rest: String): Boolean {
    when (word) {
      "grant" -> shadowOf(context).grantPermissions(*rest.split(Regex("\\s+")).toTypedArray())
      "account" -> rest.split(Regex("\\s+")).let {
        shadowOf(AccountManager.get(context)).addAccount(Account(it[1], it[0]))
        // As the system's default-account screen sets it when the user picks this one.
        if (it.getOrNull(2) == "default") ContactsContract.Settings.setDefaultAccount(context.contentResolver, Account(it[1], it[0]))
      }
      "insert" -> rest.split(Regex("\\s+"), limit = 2).let { (uri, json) ->
        val values = ContentValues()
        JSONObject(json).let { row -> row.keys().forEach { values.put(it, row.get(it).toString()) } }
        println("inserted: ${context.contentResolver.insert(Uri.parse(uri), values)}")
      }
      "file" -> rest.split(Regex("\\s+"), limit = 2).let { (path, json) ->
        File(path).apply { parentFile?.mkdirs() }.writeBytes(Player.fromJson(JSONObject(json)) as ByteArray)
      }
      "copy" -> rest.split(Regex("\\s+")).let { (source, path) -> File(source).copyTo(File(path), overwrite = true) }
      "recorder" -> recorder(JSONObject(rest))
      "recorder-tag" -> recorder.pressTagButton()
      "recorder-drop" -> recorder.dropLink()
      "bluetooth" -> (rest == "on").let { on ->
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)
        if (!on) recorder.dropLink()
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
          .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
      }
      "logcat" -> ShadowLog.stream = System.out
      "mcumgr" -> mcumgr(JSONObject(rest))
      "clock" -> ShadowSystemClock.advanceBy(Duration.ofMillis(rest.toLong()))
      "wifiSetting" -> JSONObject(rest).let {
        val setting = TransferJob.wifiConfig
        TransferJob.wifiConfig = setting.copy(socketHost = it.optString("socketHost", setting.socketHost),
          fileDataPort = it.optInt("fileDataPort", setting.fileDataPort), commandPort = it.optInt("commandPort", setting.commandPort))
      }
      else -> return false
    }
    return true
  }

  private fun recorder(json: JSONObject) {
    if (json.has("battery")) recorder.battery = json.getInt("battery")
    if (json.has("charging")) recorder.charging = json.getBoolean("charging")
    if (json.has("firmwareVersion")) recorder.firmwareVersion = json.getString("firmwareVersion")
    if (json.has("maxMtu")) recorder.maxMtu = json.getInt("maxMtu")
    if (json.has("loseOtaPacket")) recorder.loseOtaPacket = json.getInt("loseOtaPacket")
    json.optJSONObject("liveFrame")?.let { Player.fromJson(it) as ByteArray }?.let { frame -> recorder.liveFrame = { frame } }
    // Commands it leaves unanswered.
    json.optJSONArray("ignore")?.let { codes -> for (i in 0 until codes.length()) recorder.on(codes.getInt(i)) {} }
    json.optJSONArray("recordings")?.let { list ->
      for (i in 0 until list.length()) {
        val item = list.getJSONObject(i)
        val seconds = item.getInt("seconds")
        recorder.addRecording(item.getString("name"), recorder.recordedAudio(seconds), seconds)
      }
    }
    recorder.recordings.values.forEach { wifi.files[it.name] = it.bytes }
  }

  private fun mcumgr(json: JSONObject) {
    mcumgr?.switchOff()
    val image = ByteArray(json.optInt("size", 4096)) { (it * 31).toByte() }
    mcumgr = McuMgrDevice(json.optString("address", "00:11:22:33:44:55"), chunkDelayMs = json.optLong("chunkDelayMs", 0))
      .apply { install(0, image, json.optString("version", "1.0.0")) }
      .switchOn()
  }
}
