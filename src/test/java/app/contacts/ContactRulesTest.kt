/*
 * Checks how phone and IM label names map to type constants and back, and which label
 * ContactOperations writes into a phone's data row. A built-in name gives its type with an empty
 * label. custom keeps the given label. An unrecognized name becomes a custom type labelled with
 * that name.
 */
package app.contacts

import android.provider.ContactsContract.CommonDataKinds.BaseTypes
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Phone
import mappers.ImProtocolMapper
import mappers.PhoneTypeMapper
import model.Contact
import model.FieldType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactRulesTest {
  @Test
  fun labelNamesMapToTypesAndBack() {
    // A built-in type drops the label that was passed in, so stale comes back empty.
    assertEquals(Phone.TYPE_WORK to "", PhoneTypeMapper.map("work", "stale"))
    assertEquals(BaseTypes.TYPE_CUSTOM to "Lab", PhoneTypeMapper.map("custom", "Lab"))
    // boat is not a known name, so it becomes the custom label, even though the custom label
    // passed in is empty.
    assertEquals(BaseTypes.TYPE_CUSTOM to "boat", PhoneTypeMapper.map("boat", ""))
    assertEquals(Im.PROTOCOL_CUSTOM to "Signal", ImProtocolMapper.map("custom", "Signal"))
    assertEquals(FieldType("custom", "Lab"), PhoneTypeMapper.typeOf(BaseTypes.TYPE_CUSTOM, "Lab"))
    assertEquals(FieldType("work"), PhoneTypeMapper.typeOf(Phone.TYPE_WORK, "stale"))

    // A phone row carries its label only when its type is custom.
    val rows = ContactOperations.toDataValues(
      Contact(phones = listOf(model.Phone("1", FieldType("work", "x")), model.Phone("2", FieldType("custom", "Lab")))),
    )
    // The work phone's label x is not written, so its LABEL column reads null.
    assertEquals(listOf(Phone.TYPE_WORK to null, BaseTypes.TYPE_CUSTOM to "Lab"), rows.map { it.getAsInteger(Phone.TYPE) to it.getAsString(Phone.LABEL) })
  }
}
