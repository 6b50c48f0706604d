// Stand-in for Readium kotlin-toolkit's MediaType (org.readium.r2.shared.util.mediatype): a
// "type/subtype" media type, compared without its parameters and case.
package org.readium.r2.shared.util.mediatype

class MediaType private constructor(private val value: String) {

    /** True when both name the same type and subtype. */
    fun matches(other: MediaType?): Boolean = other != null && base == other.base

    private val base: String get() = value.substringBefore(';').trim().lowercase()

    override fun toString(): String = value
    override fun equals(other: Any?): Boolean = other is MediaType && other.value == value
    override fun hashCode(): Int = value.hashCode()

    companion object {
        /** Null when [string] isn't of the form type/subtype. */
        operator fun invoke(string: String): MediaType? {
            val parts = string.substringBefore(';').trim().split('/')
            if (parts.size != 2 || parts.any { it.isBlank() || it.contains(' ') }) return null
            return MediaType(string.trim())
        }

        val EPUB = MediaType("application/epub+zip")
        val PDF = MediaType("application/pdf")
        val READIUM_AUDIOBOOK_MANIFEST = MediaType("application/audiobook+json")
        val DIVINA_MANIFEST = MediaType("application/divina+json")
    }
}
