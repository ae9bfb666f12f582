/*
 * Pairs a chip target with a firmware file and its MD5 digest bytes.
 */
package app.ota

import com.evvevia.ota.OtaChipTarget
import java.io.File

data class OtaLocalFirmware(
    val target: OtaChipTarget,
    val file: File,
    val md5Bytes: ByteArray,
)
