/*
 * Drives the contacts plugin end to end. A FlutterActivity is built so that its engine registers
 * the plugin, and DartSide sends method calls on ContactsPlugin.CHANNEL as Dart code would. A
 * contacts provider installed in start backs every call. Both contacts permissions are granted up
 * front, so a test revokes whatever it needs to see refused. Contacts go in as the nested maps
 * Dart sends and come back as maps keyed by property, with ids as strings. Screen methods go
 * through answerScreen, which takes the started intent and returns a result the way the user's
 * choice would.
 */
package app.contacts

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.FlutterException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import run.DartSide
import stubs.contacts.ContactsProviderStandIn

/** The contacts plug-in as the app registers it (FlutterActivity runs GeneratedPluginRegistrant), driven as Dart drives it. */
@RunWith(RobolectricTestRunner::class)
class ContactsPluginTest {
  private val app = RuntimeEnvironment.getApplication()
  private val resolver = app.contentResolver
  private lateinit var activity: FlutterActivity
  private lateinit var dart: DartSide

  @Before
  fun start() {
    // The provider is installed and the permissions granted before the activity is built, so every
    // call in a test reaches the same fresh provider.
    ContactsProviderStandIn.install()
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    // setup() takes the activity through its lifecycle, so its flutterEngine exists with the
    // plugins registered before DartSide wraps it.
    activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
    dart = DartSide(activity.flutterEngine)
  }

  /**
   * args may be null, because methods such as accounts.getAll take none.
   */
  private fun invoke(method: String, args: Map<String, Any?>? = null) = dart.invoke(ContactsPlugin.CHANNEL, method, args)

  /**
   * Returns the new contact's id as a string. A null account creates a local contact with no
   * account.
   */
  private fun insert(contact: Map<String, Any?>, account: Map<String, String>? = null) =
    invoke("contacts.insert", mapOf("contact" to contact, "account" to account)) as String

  /**
   * properties chooses which fields are read, and extra adds options such as lookup or
   * rawContactIds. The reply is null when nothing matches.
   */
  @Suppress("UNCHECKED_CAST")
  private fun get(id: String, vararg properties: String, extra: Map<String, Any?> = emptyMap()) =
    invoke("contacts.get", mapOf("id" to id, "properties" to properties.toList()) + extra) as Map<String, Any?>?

  private val ann = mapOf(
    "name" to mapOf("givenName" to "Ann", "familyName" to "Lee", "nickname" to "Annie"),
    "phones" to listOf(mapOf("number" to "+1 555 0100", "label" to "work"), mapOf("number" to "0200", "label" to "custom", "customLabel" to "Lab")),
    "emails" to listOf(mapOf("address" to "ann@example.com", "label" to "home")),
    "events" to listOf(mapOf("month" to 3, "day" to 7, "label" to "birthday")),
    "options" to mapOf("starred" to true),
  )

  @Test
  fun insertThenGetById() {
    val id = insert(ann)

    // Each field checked below is covered by one requested property.
    val contact = get(id, "name", "phone", "email", "event", "favorite")!!

    // The display name is built from the given and family names, and the nickname stays in the
    // name map.
    assertEquals("Ann Lee", contact["displayName"])
    assertEquals("Annie", (contact["name"] as Map<*, *>)["nickname"])
    val phones = (contact["phones"] as List<*>).map { it as Map<*, *> }
    // The phones are compared as a set, so their order in the reply does not matter.
    assertEquals(setOf("+1 555 0100" to "work", "0200" to "custom"), phones.map { it["number"] to it["label"] }.toSet())
    assertEquals("Lab", phones.single { it["label"] == "custom" }["customLabel"])
    assertEquals(listOf("ann@example.com"), (contact["emails"] as List<*>).map { (it as Map<*, *>)["address"] })
    // An event saved with only month and day reads back with a null year.
    assertEquals(listOf(null, 3, 7), (contact["events"] as List<*>).map { it as Map<*, *> }.single().let { listOf(it["year"], it["month"], it["day"]) })
    assertEquals(true, (contact["options"] as Map<*, *>)["starred"])
  }

  @Test
  fun getByLookupKeyAndByRawContact() {
    val id = insert(ann)
    // The identifiers property is what brings back the lookup key.
    val lookupKey = get(id, "identifiers")!!["lookupKey"] as String
    // A second raw contact of the same contact, as a synced account adds one.
    val second = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues().apply { put("contact_id", id.toLong()) })!!)
    resolver.insert(Data.CONTENT_URI, ContentValues().apply {
      put(Data.RAW_CONTACT_ID, second); put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE); put(Phone.NUMBER, "999"); put(Phone.TYPE, Phone.TYPE_HOME)
    })

    // With lookup true, the id argument is read as a lookup key and resolves to the same contact
    // id.
    assertEquals(id, get(lookupKey, extra = mapOf("lookup" to true))!!["id"])
    // Raw contact ids come from Dart as Integer.
    val phones = get(id, "phone", extra = mapOf("rawContactIds" to listOf(second.toInt())))!!["phones"] as List<*>
    assertEquals(listOf("999"), phones.map { (it as Map<*, *>)["number"] })
    // An unknown id gives a null reply rather than an error.
    assertNull(get("12345", "phone"))
  }

  @Test
  fun getAllWithFilterAndLimit() {
    val annId = insert(ann)
    val bobId = insert(mapOf("name" to mapOf("givenName" to "Bob"), "phones" to listOf(mapOf("number" to "777"))))

    // getAll returns the contacts in insertion order, reading only their phones.
    fun ids(args: Map<String, Any?>) = (invoke("contacts.getAll", mapOf("properties" to listOf("phone")) + args) as List<*>).map { (it as Map<*, *>)["id"] }
    // A phone filter of 555 matches inside a number, and a name filter of Bo matches the start of
    // the second contact's given name. A limit of 1 keeps only the first contact.
    assertEquals(listOf(annId), ids(mapOf("filter" to mapOf("phone" to "555"))))
    assertEquals(listOf(bobId), ids(mapOf("filter" to mapOf("name" to "Bo"))))
    assertEquals(listOf(annId, bobId), ids(emptyMap()))
    assertEquals(listOf(annId), ids(mapOf("limit" to 1)))
  }

  @Suppress("UNCHECKED_CAST")
  @Test
  fun updateDiffsOldAndNewRows() {
    val id = insert(ann)
    val read = get(id, "phone", "email")!!
    // The phones are sorted as strings, and + sorts before 0. phones[0] is +1 555 0100 and
    // phones[1] is 0200, so the 0200 row is the one edited, keeping its dataId, while +1 555 0100
    // is left out.
    val phones = (read["phones"] as List<Map<String, Any?>>).sortedBy { it["number"] as String }
    // Change the first number, drop the second, add a third; emails are left as read.
    val changed = listOf(phones[1] + ("number" to "+1 555 0199"), mapOf("number" to "300", "label" to "mobile"))
    // metadata.properties names the properties this map carries. Listed properties are replaced by
    // the map's rows: rows with a known dataId are updated, absent ones are deleted and new ones
    // are inserted. The emails go back unchanged.
    invoke("contacts.update", mapOf("contact" to read + ("phones" to changed) + ("metadata" to mapOf("properties" to listOf("phone", "email")))))

    val after = get(id, "phone", "email")!!
    assertEquals(setOf("+1 555 0199", "300"), (after["phones"] as List<Map<*, *>>).map { it["number"] }.toSet())
    // The edited row keeps its dataId, which shows it was updated in place and not deleted and
    // re-inserted.
    assertEquals(phones[1]["dataId"], (after["phones"] as List<Map<*, *>>).single { it["number"] == "+1 555 0199" }["dataId"])
    assertEquals(listOf("ann@example.com"), (after["emails"] as List<Map<*, *>>).map { it["address"] })

    val noId = runCatching { invoke("contacts.update", mapOf("contact" to mapOf("displayName" to "x"))) }.exceptionOrNull() as FlutterException
    assertEquals("Contact ID is required for update", noId.message)
  }

  @Suppress("UNCHECKED_CAST")
  @Test
  fun readOnlyRowsRefuseChangesOnlyToTheirProperty() {
    val id = insert(ann)
    // Marks every phone row read-only by updating Data rows selected by the phone mimetype.
    resolver.update(Data.CONTENT_URI, ContentValues().apply { put(Data.IS_READ_ONLY, 1) }, "${Data.MIMETYPE} = ?", arrayOf(Phone.CONTENT_ITEM_TYPE))
    val read = get(id, "phone", "email")!! + ("metadata" to mapOf("properties" to listOf("phone", "email")))

    // Emptying the phones would delete read-only rows, so the update is refused. The details list
    // only phone, although email is named in the metadata too, and both phones are still there
    // afterwards.
    val refused = runCatching {
      invoke("contacts.update", mapOf("contact" to read + ("phones" to emptyList<Any>())))
    }.exceptionOrNull() as FlutterException
    assertEquals("read_only_contact", refused.code)
    assertEquals(mapOf("properties" to listOf("phone")), refused.details)
    assertEquals(2, (get(id, "phone")!!["phones"] as List<*>).size)

    // The phones match what was read, so the read-only rows are not touched, and the email change
    // goes through.
    invoke("contacts.update", mapOf("contact" to read + ("emails" to listOf(mapOf("address" to "new@example.com")))))
    assertEquals(listOf("new@example.com"), (get(id, "email")!!["emails"] as List<Map<*, *>>).map { it["address"] })
  }

  @Test
  fun updateAllAppliesEveryBatch() {
    // 3 contacts with 90 new phones each make 270 inserts, more than one batch of 200.
    val ids = (1..3).map { insert(mapOf("name" to mapOf("givenName" to "P$it"))) }
    // 3 x 90 inserts: more than one 200-operation batch.
    val updates = ids.map { id ->
      mapOf("id" to id, "phones" to (1..90).map { mapOf("number" to "$id-$it") }, "metadata" to mapOf("properties" to listOf("phone")))
    }
    invoke("contacts.updateAll", mapOf("contacts" to updates))

    ids.forEach { id -> assertEquals(90, (get(id, "phone")!!["phones"] as List<*>).size) }
    // An id with no raw contacts fails the whole call, and the message lists that id.
    val missing = runCatching { invoke("contacts.updateAll", mapOf("contacts" to listOf(mapOf("id" to "999")))) }.exceptionOrNull() as FlutterException
    assertEquals("No raw contacts found for contact(s): 999", missing.message)
  }

  @Suppress("UNCHECKED_CAST")
  @Test
  fun groupsListFindMembership() {
    // Extra column values are stored as strings.
    fun group(title: String, vararg extra: Pair<String, Any>): String {
      val values = ContentValues().apply { put(ContactsContract.Groups.TITLE, title); extra.forEach { (k, v) -> put(k, v.toString()) } }
      return ContentUris.parseId(resolver.insert(ContactsContract.Groups.CONTENT_URI, values)!!).toString()
    }
    val friends = group("Friends")
    // The hidden group and the favorites group do not appear in groups.list, which returns only
    // Friends and Work.
    group("Hidden", ContactsContract.Groups.GROUP_VISIBLE to 0)
    group("Starred", ContactsContract.Groups.FAVORITES to 1)
    val work = group("Work", ContactsContract.Groups.ACCOUNT_TYPE to "com.example", ContactsContract.Groups.ACCOUNT_NAME to "ann")
    val id = insert(ann)

    invoke("groups.addContacts", mapOf("groupId" to friends, "contactIds" to listOf(id)))
    assertEquals(listOf("Friends"), (invoke("groups.ofContact", mapOf("contactId" to id)) as List<Map<*, *>>).map { it["name"] })
    val all = invoke("groups.list", mapOf("includeContactCounts" to true)) as List<Map<*, *>>
    // Counts appear only when includeContactCounts is set: Friends has the one contact just added,
    // and Work has none.
    assertEquals(listOf("Friends" to 1, "Work" to 0), all.map { it["name"] to it["contactCount"] })
    // The accounts filter keeps only groups whose type and name match. Without counts requested,
    // the reply map has no contactCount key.
    val inAccount = invoke("groups.list", mapOf("accounts" to listOf(mapOf("type" to "com.example", "name" to "ann")))) as List<Map<*, *>>
    assertEquals(listOf(mapOf("name" to "Work", "id" to work, "account" to mapOf("type" to "com.example", "name" to "ann"))), inAccount)
    assertEquals("Friends", (invoke("groups.find", mapOf("id" to friends)) as Map<*, *>)["name"])

    // A local contact has no raw contact in the group's account.
    val refused = runCatching { invoke("groups.addContacts", mapOf("groupId" to work, "contactIds" to listOf(id))) }.exceptionOrNull() as FlutterException
    // The message names the contact and the group's account as type/name.
    assertEquals("No raw contacts found for contact: $id matching group account: com.example/ann", refused.message)

    invoke("groups.removeContacts", mapOf("groupId" to friends, "contactIds" to listOf(id)))
    // After removal, the contact belongs to no group, and the reply is an empty list.
    assertEquals(emptyList<Any>(), invoke("groups.ofContact", mapOf("contactId" to id)))
  }

  @Test
  fun accountsListAndDefault() {
    // getAll returns each account as a type and name map, in the order the accounts were added.
    val accounts = shadowOf(AccountManager.get(app))
    accounts.addAccount(Account("ann@example.com", "com.example"))
    accounts.addAccount(Account("bob", "org.other"))

    assertEquals(
      listOf(mapOf("type" to "com.example", "name" to "ann@example.com"), mapOf("type" to "org.other", "name" to "bob")),
      invoke("accounts.getAll"),
    )
    // Until a default account is set, getDefault replies null.
    assertNull(invoke("accounts.getDefault"))
    // What the system's default-account screen does when the user picks one.
    resolver.call(ContactsContract.AUTHORITY_URI, ContactsContract.Settings.SET_DEFAULT_ACCOUNT_METHOD, null,
      Bundle().apply { putString(ContactsContract.Settings.ACCOUNT_NAME, "bob"); putString(ContactsContract.Settings.ACCOUNT_TYPE, "org.other") })
    // The default account set through the provider call is what getDefault reads back.
    assertEquals(mapOf("type" to "org.other", "name" to "bob"), invoke("accounts.getDefault"))
  }

  @Test
  fun showDefaultPickerOpensTheSystemScreen() {
    // The call replies null at once and starts the system screen for picking the default account.
    assertNull(invoke("accounts.showDefaultPicker"))
    assertEquals("android.provider.action.SET_DEFAULT_ACCOUNT", shadowOf(app).nextStartedActivity.action)
    // A device where no screen handles the action gets an error reply.
    shadowOf(app).checkActivities(true)
    assertEquals("contacts_error", (runCatching { invoke("accounts.showDefaultPicker") }.exceptionOrNull() as FlutterException).code)
  }

  /** Waits for the screen the plug-in starts and answers it as the user would. */
  private fun answerScreen(method: String, args: Map<String, Any?>?, answer: (Intent) -> Pair<Int, Intent?>): Any? {
    // The plugin starts its screen for a result on its own, so the reply stays pending while the
    // test pumps until that start shows up.
    val reply = dart.call(ContactsPlugin.CHANNEL, method, args)
    val screens = shadowOf(activity)
    DartSide.pumpUntil(5_000) { screens.peekNextStartedActivityForResult() != null }
    val started = screens.nextStartedActivityForResult.intent
    val (code, data) = answer(started)
    // receiveResult hands the result to the activity, which passes it on to the plugin; the test
    // then pumps until the reply is done.
    screens.receiveResult(started, code, data)
    DartSide.pumpUntil(5_000) { reply.done }
    // An error reply is rethrown, so callers can catch it as a FlutterException.
    reply.error?.let { throw it }
    return reply.value
  }

  /**
   * Builds a lookup URI whose lookup segment and id both come from the given contact id.
   */
  private fun lookupUri(id: String) = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "0r$id/$id")

  @Test
  fun showCreatorSavesAndWritesThePhoto() {
    val photo = byteArrayOf(1, 2, 3)
    // The photo goes in as fullPhoto. The lambda acts as the user saving the editor: it writes a
    // name row and the phone rows that the editor was given.
    val id = answerScreen("screens.showCreator", mapOf("contact" to ann + ("photo" to mapOf("fullPhoto" to photo)))) { editor ->
      assertEquals(Intent.ACTION_INSERT, editor.action)
      assertEquals("Ann Lee", editor.getStringExtra(ContactsContract.Intents.Insert.NAME))
      // The user saves the editor's text rows; the editor returns the new contact.
      val raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues())!!
      resolver.insert(Data.CONTENT_URI, ContentValues().apply {
        put(Data.RAW_CONTACT_ID, ContentUris.parseId(raw)); put(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, editor.getStringExtra(ContactsContract.Intents.Insert.NAME))
      })
      // Only the phone rows are copied from the editor's data extra, which gives the two phones
      // checked below.
      val rows = editor.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, ContentValues::class.java)!!
      rows.filter { it.getAsString(Data.MIMETYPE) == Phone.CONTENT_ITEM_TYPE }.forEach {
        resolver.insert(Data.CONTENT_URI, ContentValues(it).apply { put(Data.RAW_CONTACT_ID, ContentUris.parseId(raw)) })
      }
      // The editor's result carries a lookup URI, and the plugin turns it into the contact id
      // returned as a string.
      Activity.RESULT_OK to Intent().setData(lookupUri(ContentUris.parseId(raw).toString()))
    } as String

    // The editor wrote no photo, yet the saved contact's thumbnail holds the bytes that were
    // passed as fullPhoto.
    val saved = get(id, "phone", "photoThumbnail")!!
    assertEquals(2, (saved["phones"] as List<*>).size)
    assertEquals(photo.toList(), ((saved["photo"] as Map<*, *>)["thumbnail"] as ByteArray).toList())
    // Cancelling the editor returns null rather than an error.
    assertNull(answerScreen("screens.showCreator", null) { Activity.RESULT_CANCELED to null })
  }

  @Test
  fun showPickerReturnsThePickedContact() {
    val id = insert(ann)

    val picked = answerScreen("screens.showPicker", null) { picker ->
      assertEquals(Intent.ACTION_PICK, picker.action)
      Activity.RESULT_OK to Intent().setData(lookupUri(id))
    }
    // Without properties, the picked contact carries only id and displayName once empty fields and
    // metadata are removed.
    assertEquals(mapOf("id" to id, "displayName" to "Ann Lee"), (picked as Map<*, *>).filterValues { it != null && it != emptyList<Any>() }.minus("metadata"))
    // With properties, the picked contact is read in full, so both phones come back.
    val full = answerScreen("screens.showPicker", mapOf("properties" to listOf("phone"))) { Activity.RESULT_OK to Intent().setData(lookupUri(id)) }
    assertEquals(2, ((full as Map<*, *>)["phones"] as List<*>).size)

    // Reading properties needs READ_CONTACTS. Once it is denied, the picker call fails with a
    // message that names the permission.
    shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
    val refused = runCatching {
      answerScreen("screens.showPicker", mapOf("properties" to listOf("phone"))) { Activity.RESULT_OK to Intent().setData(lookupUri(id)) }
    }.exceptionOrNull() as FlutterException
    assertEquals(true, refused.message!!.startsWith("showPicker(properties: …) requires READ_CONTACTS"))
  }

  @Test
  fun showViewerOpensTheContact() {
    // A numeric contactId opens ACTION_VIEW on that contact's content URI and replies null. A
    // non-numeric id fails with Invalid contactId.
    assertNull(invoke("screens.showViewer", mapOf("contactId" to "42")))
    val viewer = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW to "content://com.android.contacts/contacts/42", viewer.action to viewer.dataString)

    val invalid = runCatching { invoke("screens.showViewer", mapOf("contactId" to "x")) }.exceptionOrNull() as FlutterException
    assertEquals("Invalid contactId", invalid.message)
  }
}
