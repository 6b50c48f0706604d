// Stand-in for Readium kotlin-toolkit's Publication, Link and Metadata
// (org.readium.r2.shared.publication): what a reader needs of an opened book, its reading order,
// table of contents and positions, and the bytes of its resources. PublicationOpener
// (org.readium.r2.streamer) makes one from a file.
package org.readium.r2.shared.publication

import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

data class Link(
    val href: Url,
    val mediaType: MediaType? = null,
    val title: String? = null,
    val children: List<Link> = emptyList(),
    /** An audio resource's length in seconds, as its manifest gives it. */
    val duration: Double? = null
)

data class Metadata(val title: String?)

class Publication(
    val metadata: Metadata,
    val readingOrder: List<Link>,
    val tableOfContents: List<Link>,
    /** One locator a resource, or a page for a PDF, with its totalProgression. */
    val positions: List<Locator>,
    private val fetch: (Url) -> ByteArray?,
    private val onClose: () -> Unit = {}
) {
    /** The resource at [href], or null when the publication has none there. */
    fun get(href: Url): ByteArray? = fetch(href)

    fun close() = onClose()
}
