// Stand-in for Readium kotlin-toolkit's Url (org.readium.r2.shared.util), which isn't served: an
// address, absolute or relative, kept as the text that it was given.
package org.readium.r2.shared.util

import java.net.URI

class Url private constructor(private val uri: URI) {

    /** [url] resolved against this address, as a link in a document at this address is. */
    fun resolve(url: Url): Url = Url(uri.resolve(url.uri))

    /** The path without its percent-encoding, as a file or a zip entry is named. */
    val path: String? get() = uri.path

    override fun toString(): String = uri.toString()
    override fun equals(other: Any?): Boolean = other is Url && other.uri == uri
    override fun hashCode(): Int = uri.hashCode()

    companion object {
        /** Null when [url] isn't a valid (percent-encoded) address. */
        operator fun invoke(url: String): Url? =
            try { Url(URI(url)) } catch (e: Exception) { null }
    }
}
