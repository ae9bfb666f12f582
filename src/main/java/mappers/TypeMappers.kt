/*
 * Translates contact field type names between the Dart side and the Android contacts provider,
 * with one mapper object per data kind. Each object only supplies TypeMapper with its table of
 * names to provider constants and, for instant messaging, its own custom value. TypeMapper's map
 * turns a name into the stored type and label, and its typeOf turns a stored type back into a
 * FieldType.
 */
package mappers

import android.provider.ContactsContract.CommonDataKinds.BaseTypes
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Relation
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import model.FieldType

/**
 * Maps the Dart side's type names to the provider's TYPE (or PROTOCOL) values and back. A name it
 * does not know, and "custom", map to the custom type with the custom label (or the unknown name)
 * as its label.
 */
open class TypeMapper(private val types: Map<String, Int>, private val custom: Int = BaseTypes.TYPE_CUSTOM) {
    /**
     * A known name gives its constant and an empty label. Otherwise the custom value is used with
     * customLabel, or with the name itself when customLabel is empty, unless the name is "custom".
     * For phones, map("gym", "") gives (custom, "gym"), map("gym", "Lift") gives (custom, "Lift")
     * and map("custom", "") gives (custom, "").
     */
    fun map(labelName: String, customLabel: String): Pair<Int, String> =
        types[labelName]?.let { it to "" }
            ?: (custom to customLabel.ifEmpty { labelName.takeIf { it != CUSTOM }.orEmpty() })

    /** The type read from a row: its name, or "custom" with the row's label. */
    fun typeOf(rawType: Int?, label: String?): FieldType =
        types.entries.firstOrNull { it.value == rawType }?.let { FieldType(it.key) }
            ?: FieldType(if (rawType == custom) CUSTOM else "other", if (rawType == custom) label.orEmpty() else "")

    companion object {
        // The name that marks a custom type in both directions; typeOf returns it for any row
        // whose type equals the custom value, together with that row's label.
        const val CUSTOM = "custom"
    }
}

/**
 * mapOf keeps insertion order, so if two names here shared a value, typeOf would return the first
 * one listed.
 */
object PhoneTypeMapper : TypeMapper(
    mapOf(
        "home" to Phone.TYPE_HOME, "mobile" to Phone.TYPE_MOBILE, "work" to Phone.TYPE_WORK,
        "faxWork" to Phone.TYPE_FAX_WORK, "faxHome" to Phone.TYPE_FAX_HOME, "pager" to Phone.TYPE_PAGER,
        "other" to Phone.TYPE_OTHER, "callback" to Phone.TYPE_CALLBACK, "car" to Phone.TYPE_CAR,
        "companyMain" to Phone.TYPE_COMPANY_MAIN, "isdn" to Phone.TYPE_ISDN, "main" to Phone.TYPE_MAIN,
        "otherFax" to Phone.TYPE_OTHER_FAX, "radio" to Phone.TYPE_RADIO, "telex" to Phone.TYPE_TELEX,
        "ttyTdd" to Phone.TYPE_TTY_TDD, "workMobile" to Phone.TYPE_WORK_MOBILE, "workPager" to Phone.TYPE_WORK_PAGER,
        "assistant" to Phone.TYPE_ASSISTANT, "mms" to Phone.TYPE_MMS,
    ),
)

object EmailTypeMapper : TypeMapper(
    mapOf("home" to Email.TYPE_HOME, "work" to Email.TYPE_WORK, "other" to Email.TYPE_OTHER, "mobile" to Email.TYPE_MOBILE),
)

object PostalTypeMapper : TypeMapper(
    mapOf("home" to StructuredPostal.TYPE_HOME, "work" to StructuredPostal.TYPE_WORK, "other" to StructuredPostal.TYPE_OTHER),
)

/**
 * Reading a row whose type matches none of these names and is not the custom value gives "other"
 * with no label; a null type gives the same.
 */
object WebsiteTypeMapper : TypeMapper(
    mapOf(
        "homepage" to Website.TYPE_HOMEPAGE, "blog" to Website.TYPE_BLOG, "profile" to Website.TYPE_PROFILE,
        "home" to Website.TYPE_HOME, "work" to Website.TYPE_WORK, "ftp" to Website.TYPE_FTP, "other" to Website.TYPE_OTHER,
    ),
)

/**
 * A name outside these three, such as "graduation", is stored as the custom type with that name as
 * its label.
 */
object EventTypeMapper : TypeMapper(
    mapOf("anniversary" to Event.TYPE_ANNIVERSARY, "birthday" to Event.TYPE_BIRTHDAY, "other" to Event.TYPE_OTHER),
)

object RelationTypeMapper : TypeMapper(
    mapOf(
        "assistant" to Relation.TYPE_ASSISTANT, "brother" to Relation.TYPE_BROTHER, "child" to Relation.TYPE_CHILD,
        "domesticPartner" to Relation.TYPE_DOMESTIC_PARTNER, "father" to Relation.TYPE_FATHER,
        "friend" to Relation.TYPE_FRIEND, "manager" to Relation.TYPE_MANAGER, "mother" to Relation.TYPE_MOTHER,
        "parent" to Relation.TYPE_PARENT, "partner" to Relation.TYPE_PARTNER, "referredBy" to Relation.TYPE_REFERRED_BY,
        "relative" to Relation.TYPE_RELATIVE, "sister" to Relation.TYPE_SISTER, "spouse" to Relation.TYPE_SPOUSE,
    ),
)

/**
 * Im rows store a protocol rather than a type, so the custom value passed here is
 * Im.PROTOCOL_CUSTOM, and both map and typeOf compare against it. The suppression covers the
 * deprecated protocol constants.
 */
@Suppress("DEPRECATION")
object ImProtocolMapper : TypeMapper(
    mapOf(
        "aim" to Im.PROTOCOL_AIM, "msn" to Im.PROTOCOL_MSN, "yahoo" to Im.PROTOCOL_YAHOO, "skype" to Im.PROTOCOL_SKYPE,
        "qq" to Im.PROTOCOL_QQ, "googleTalk" to Im.PROTOCOL_GOOGLE_TALK, "icq" to Im.PROTOCOL_ICQ,
        "jabber" to Im.PROTOCOL_JABBER, "netMeeting" to Im.PROTOCOL_NETMEETING,
    ),
    Im.PROTOCOL_CUSTOM,
)
