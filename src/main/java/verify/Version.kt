/*
 * Represents a major.minor.patch version with an optional description, parsed from strings and
 * ordered numerically. Ordering packs the three numbers into one BigInteger, while equality and
 * hashing use only the three numbers, so the description never affects comparison.
 */
package verify

import java.math.BigInteger
import java.util.regex.Pattern

class Version(
    /** 重大版本  */
    val major: Int,
    /** 次版本号  */
    val minor: Int,
    /** 补丁版本号  */
    val patch: Int,
    /** 版本描述  */
    val description: String
) : Comparable<Version> {

    /**
     * Major ends up shifted left 64 bits, minor 32, and patch in the low 32 bits; for example,
     * 1.2.3 becomes 1·2^64 + 2·2^32 + 3, so major outweighs minor, which outweighs patch.
     */
    private val bigInteger by lazy {
        BigInteger.valueOf(major.toLong())
                .shiftLeft(32)
                .or(BigInteger.valueOf(minor.toLong()))
                .shiftLeft(32)
                .or(BigInteger.valueOf(patch.toLong()))
    }

    companion object {
        @JvmField
        val ZERO = Version(0, 0, 0, "")
        private val DEFAULT = Version(0, 1, 0, "")
        @JvmField
        val ONE = Version(1, 0, 0, "")
        val default: Version
            get() = DEFAULT

        @JvmField
        val ONE_ALIAS = ONE

        /**
         * 解析版本
         *
         * @param version 版本号字符串，格式为major.minor.patch[-description]
         * @return 版本对象，如果解析失败返回 `null`
         */
        fun parse(version: String?): Version? {
            return if (version.isNullOrBlank()) null else {
                // Minor and patch are both required, so "1.2" fails to match and returns null, and
                // a number too large for Int makes toInt throw rather than return null.
                val m = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(version)
                if (m.matches()) Version(
                    m.group(1)?.toInt() ?: return null,
                    m.group(2)?.toInt() ?: return null,
                    m.group(3)?.toInt() ?: return null,
                    m.group(4) ?: ""
                ) else null
            }
        }
    }

    private fun compareVersion(other: Version): Int {
        return bigInteger.compareTo(other.bigInteger)
    }

    override fun compareTo(other: Version): Int {
        return compareVersion(other)
    }

    override fun equals(obj: Any?): Boolean {
        return obj is Version && major == obj.major && minor == obj.minor && patch == obj.patch
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + major
        result = 31 * result + minor
        result = 31 * result + patch
        return result
    }

    override fun toString(): String {
        // A blank description is omitted, so 1.2.3 with an empty description prints without a
        // dash.
        val desc = if (description.isBlank()) "" else "-$description"
        return "$major.$minor.$patch$desc"
    }
}
