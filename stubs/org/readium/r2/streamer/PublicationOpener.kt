// Stand-in for Readium kotlin-toolkit's streamer (org.readium.r2.streamer): opens an EPUB (its
// spine and its navigation document or NCX), a PDF (its pages) and a Readium Web Publication
// manifest (an audiobook's or a comic's reading order and toc) as a Publication.
package org.readium.r2.streamer

import com.tom_roush.pdfbox.pdmodel.PDDocument
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import java.io.File
import java.io.FileNotFoundException
import java.net.URI
import java.util.zip.ZipFile

/**
 * Opens a local file synchronously and throws on failure, where Readium's PublicationOpener is a
 * class whose suspending open takes an asset and returns a Try.
 */
object PublicationOpener {

    /** Throws when the file can't be read as [mediaType]. */
    fun open(file: File, mediaType: MediaType): Publication = when {
        mediaType.matches(MediaType.EPUB) -> openEpub(file)
        mediaType.matches(MediaType.PDF) -> openPdf(file)
        else -> openManifest(file)
    }

    private fun openEpub(file: File): Publication {
        val zip = ZipFile(file)
        fun read(href: Url): ByteArray? = href.path?.let { zip.getEntry(it) }?.let { entry ->
            zip.getInputStream(entry).use { it.readBytes() }
        }
        fun xml(href: Url): Document = Jsoup.parse(
            read(href)?.toString(Charsets.UTF_8) ?: throw FileNotFoundException(href.toString()),
            "", Parser.xmlParser())

        val opfPath = xml(Url("META-INF/container.xml")!!).selectFirst("rootfile")?.attr("full-path")
            ?: throw IllegalArgumentException("No rootfile in container.xml")
        val opfUrl = Url(URI(null, null, opfPath, null).toString())!!
        val opf = xml(opfUrl)
        val items = opf.select("manifest > item").associateBy { it.attr("id") }
        fun hrefOf(item: Element?): Url? = item?.attr("href")?.let { Url(it) }?.let { opfUrl.resolve(it) }

        val readingOrder = opf.select("spine > itemref").mapNotNull { itemref ->
            val item = items[itemref.attr("idref")]
            hrefOf(item)?.let { Link(it, MediaType(item!!.attr("media-type"))) }
        }
        val nav = items.values.firstOrNull { "nav" in it.attr("properties").split(' ') }
        val ncx = items[opf.selectFirst("spine")?.attr("toc") ?: ""]
        val toc = hrefOf(nav)?.let { navUrl ->
            val navDoc = xml(navUrl)
            val tocNav = navDoc.select("nav").firstOrNull { it.attr("epub:type") == "toc" } ?: navDoc.selectFirst("nav")
            navLinks(tocNav?.children()?.firstOrNull { it.tagName() == "ol" }, navUrl)
        } ?: hrefOf(ncx)?.let { ncxUrl -> ncxLinks(xml(ncxUrl).selectFirst("navMap"), ncxUrl) } ?: emptyList()

        // An EPUB gets only one position per resource here. Readium splits each reflowable EPUB
        // resource into one position per 1024 bytes, so its position counts and totalProgression
        // values differ from these.
        return Publication(
            Metadata(opf.selectFirst("metadata > dc|title")?.text()),
            readingOrder, toc, positionsOf(readingOrder), ::read, zip::close)
    }

    private fun navLinks(ol: Element?, base: Url): List<Link> =
        ol?.children()?.filter { it.tagName() == "li" }?.mapNotNull { li ->
            val a = li.children().firstOrNull { it.tagName() == "a" } ?: return@mapNotNull null
            val href = Url(a.attr("href"))?.let { base.resolve(it) } ?: return@mapNotNull null
            Link(href, title = a.text(), children = navLinks(li.children().firstOrNull { it.tagName() == "ol" }, base))
        } ?: emptyList()

    private fun ncxLinks(parent: Element?, base: Url): List<Link> =
        parent?.children()?.filter { it.tagName() == "navPoint" }?.mapNotNull { point ->
            val href = Url(point.selectFirst("content")?.attr("src") ?: "")?.let { base.resolve(it) }
                ?: return@mapNotNull null
            Link(href, title = point.selectFirst("navLabel > text")?.text(), children = ncxLinks(point, base))
        } ?: emptyList()

    private fun openPdf(file: File): Publication {
        val (pages, title) = PDDocument.load(file).use { it.numberOfPages to it.documentInformation?.title }
        val link = Link(Url(file.name.let { URI(null, null, it, null).toString() })!!, MediaType.PDF, title)
        val positions = (1..pages).map { page ->
            Locator(link.href, MediaType.PDF, title, Locator.Locations(
                fragments = listOf("page=$page"), position = page, totalProgression = (page - 1).toDouble() / pages))
        }
        return Publication(Metadata(title), listOf(link), emptyList(), positions,
            { href -> if (href == link.href) file.readBytes() else null })
    }

    private fun openManifest(file: File): Publication {
        val manifest = JSONObject(file.readText())
        val base = Url(file.toURI().toString())!!
        fun links(array: JSONArray?): List<Link> = (0 until (array?.length() ?: 0)).mapNotNull { i ->
            val link = array!!.getJSONObject(i)
            val href = Url(link.optString("href")) ?: return@mapNotNull null
            Link(href, MediaType(link.optString("type")), link.optString("title").takeIf { link.has("title") },
                links(link.optJSONArray("children")), link.optDouble("duration").takeUnless { it.isNaN() })
        }
        val readingOrder = links(manifest.optJSONArray("readingOrder"))
        return Publication(
            Metadata(manifest.optJSONObject("metadata")?.optString("title")),
            readingOrder, links(manifest.optJSONArray("toc")), positionsOf(readingOrder),
            { href -> base.resolve(href).takeIf { it.toString().startsWith("file:") }?.path?.let { File(it) }?.takeIf { it.isFile }?.readBytes() })
    }

    /** One position a resource, each with the share of the reading order before it. */
    private fun positionsOf(readingOrder: List<Link>): List<Locator> = readingOrder.mapIndexed { i, link ->
        Locator(link.href, link.mediaType ?: MediaType("text/html")!!, link.title, Locator.Locations(
            position = i + 1, totalProgression = i.toDouble() / readingOrder.size))
    }
}
