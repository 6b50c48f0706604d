// Stand-in for Readium kotlin-toolkit's EpubNavigatorFragment (org.readium.r2.navigator.epub), a
// renderer: it shows a resource of the reading order as text (its HTML body) that scrolls a page
// at a time, with the decorations of its groups drawn as highlights or underlines, text selection
// through the configuration's action mode, and its links followed (a note opens as a footnote).
package org.readium.r2.navigator.epub

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.style.BackgroundColorSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.ActionMode
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.ResourceNavigatorFragment
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.navigator.Selection
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.navigator.util.createFragmentFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url
import android.graphics.RectF
import android.text.Selection as TextSelection

/**
 * Turns each resource's HTML body into styled text with HtmlCompat and shows it in a selectable
 * TextView inside a ScrollView, finding decorations, selections and scroll targets by searching
 * that text. Readium's EpubNavigatorFragment renders each resource in a WebView with its own CSS
 * and JavaScript and paginates it, so layout, page turns and the offsets behind locators differ
 * from what this code produces.
 */
class EpubNavigatorFragment(
    publication: Publication,
    initialLocator: Locator?,
    private val listener: Listener?,
    private val configuration: Configuration
) : ResourceNavigatorFragment(publication, initialLocator, listener), SelectableNavigator, DecorableNavigator {

    data class Configuration(val selectionActionModeCallback: ActionMode.Callback? = null)

    interface Listener : OverflowableNavigator.Listener {
        fun onSelectionChanged(selection: Selection?) {}
        fun onFootnoteActivated(text: String) {}
    }

    data class Settings(val readingProgression: ReadingProgression = ReadingProgression.LTR)

    /**
     * Nothing here ever updates this flow, so its reading progression stays LTR; in Readium the
     * EPUB settings are recomputed from the submitted preferences and the publication.
     */
    val settings: StateFlow<Settings> = MutableStateFlow(Settings())

    private lateinit var scrollView: ScrollView
    private lateinit var textView: TextView
    private var document: Document = Document("")
    private var rendered: Spanned = SpannedString("")
    private var shown: String? = null
    private val decorations = mutableMapOf<String, List<Decoration>>()
    private val decorationListeners = mutableMapOf<DecorableNavigator.Listener, String>()
    private var drawn = listOf<Triple<IntRange, Decoration, String>>()

    override fun createContent(context: Context): View {
        shown = null
        textView = object : AppCompatTextView(context) {
            override fun onSelectionChanged(selStart: Int, selEnd: Int) {
                super.onSelectionChanged(selStart, selEnd)
                if (::scrollView.isInitialized) listener?.onSelectionChanged(selection())
            }
        }.apply {
            setTextIsSelectable(true)
            setPadding(32, 32, 32, 32)
            customSelectionActionModeCallback = configuration.selectionActionModeCallback
        }
        scrollView = ScrollView(context).apply {
            addView(textView)
            setOnScrollChangeListener { _, _, _, _, _ -> updateLocator(scrollProgression()) }
        }
        return scrollView
    }

    override fun show(position: Locator, target: Locator?) {
        updateLocator(target?.locations?.progression ?: 0.0)
        if (href(position) != shown) {
            shown = href(position)
            document = Jsoup.parse(publication.get(position.href)?.toString(Charsets.UTF_8) ?: "")
            rendered = renderHtml(document)
            drawDecorations()
            scrollView.scrollTo(0, 0)
        }
        scrollView.post { scrollTo(target) }
    }

    private fun scrollRange(): Int = (textView.height - scrollView.height).coerceAtLeast(0)

    private fun scrollProgression(): Double =
        scrollRange().takeIf { it > 0 }?.let { scrollView.scrollY.toDouble() / it }?.coerceIn(0.0, 1.0) ?: 0.0

    /** Scrolls to the text of [target], else to its fragment's element, else to its progression. */
    private fun scrollTo(target: Locator?) {
        target ?: return
        val id = target.locations.fragments.firstOrNull()
        val offset = rangeOf(target.text)?.first
            ?: id?.let { document.getElementById(it) }?.text()?.take(40)?.let { rendered.indexOf(it) }?.takeIf { it >= 0 }
        val layout = textView.layout
        val y = if (offset != null && layout != null) layout.getLineTop(layout.getLineForOffset(offset))
            else ((target.locations.progression ?: 0.0) * scrollRange()).toInt()
        scrollView.scrollTo(0, y)
        updateLocator(if (offset != null) offset.toDouble() / rendered.length.coerceAtLeast(1) else scrollProgression())
    }

    override fun turnPage(forward: Boolean): Boolean {
        val page = scrollView.height * 9 / 10
        if (page <= 0 || (forward && scrollView.scrollY >= scrollRange()) || (!forward && scrollView.scrollY <= 0)) return false
        scrollView.scrollBy(0, if (forward) page else -page)
        return true
    }

    /** Where [text]'s highlight stands in the resource shown, found after its text before. */
    private fun rangeOf(text: Locator.Text): IntRange? {
        val highlight = text.highlight?.takeIf { it.isNotEmpty() } ?: return null
        val plain = rendered.toString()
        val before = text.before?.takeLast(20) ?: ""
        val start = plain.indexOf(before + highlight).takeIf { it >= 0 && before.isNotEmpty() }?.plus(before.length)
            ?: plain.indexOf(highlight).takeIf { it >= 0 } ?: return null
        return start until start + highlight.length
    }

    private fun drawDecorations() {
        val text = SpannableString(rendered)
        val href = href(currentLocator.value)
        drawn = decorations.flatMap { (group, list) ->
            list.mapNotNull { decoration ->
                val range = rangeOf(decoration.locator.text)?.takeIf { href(decoration.locator) == href } ?: return@mapNotNull null
                // Only the highlight and underline styles get a span here; any other style is kept
                // for taps but never drawn, whereas Readium draws any style that has an HTML
                // template in its configuration.
                when (val style = decoration.style) {
                    is Decoration.Style.Highlight -> BackgroundColorSpan(style.tint)
                    is Decoration.Style.Underline -> UnderlineSpan()
                    else -> null
                }?.let { text.setSpan(it, range.first, range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                Triple(range, decoration, group)
            }
        }
        textView.setText(text, TextView.BufferType.SPANNABLE)
    }

    override fun applyDecorations(decorations: List<Decoration>, group: String) {
        if (this.decorations[group] == decorations) return
        this.decorations[group] = decorations
        if (::textView.isInitialized) drawDecorations()
    }

    override fun addDecorationListener(group: String, listener: DecorableNavigator.Listener) {
        decorationListeners[listener] = group
    }

    override fun removeDecorationListener(listener: DecorableNavigator.Listener) {
        decorationListeners.remove(listener)
    }

    /** A tap on a decoration goes to its group's listeners, a tap on a link follows it. */
    override fun onTapContent(x: Float, y: Float): Boolean {
        val layout = textView.layout ?: return false
        val line = layout.getLineForVertical((y + scrollView.scrollY - textView.totalPaddingTop).toInt())
        val offset = layout.getOffsetForHorizontal(line, x - textView.totalPaddingLeft)
        for ((range, decoration, group) in drawn) {
            if (offset !in range) continue
            val event = DecorableNavigator.OnActivatedEvent(decoration, group, rectOf(range))
            if (decorationListeners.any { (listener, g) -> g == group && listener.onDecorationActivated(event) }) return true
        }
        val link = (textView.text as? Spanned)?.getSpans(offset, offset, URLSpan::class.java)?.firstOrNull() ?: return false
        return followLink(link.url)
    }

    private fun followLink(url: String): Boolean {
        // A link whose text contains a colon gives false here and is not followed; Readium passes
        // external links to its listener instead.
        val target = Url(url)?.takeIf { !url.contains(':') }?.let { Url(href(currentLocator.value))!!.resolve(it) } ?: return false
        val href = target.toString().substringBefore('#')
        val id = target.toString().substringAfter('#', "")
        val doc = if (href == href(currentLocator.value)) document
            else Jsoup.parse(publication.get(Url(href)!!)?.toString(Charsets.UTF_8) ?: return false)
        val note = doc.getElementById(id)?.takeIf { it.tagName() == "aside" || "note" in it.attr("epub:type") }
        if (note != null) listener?.onFootnoteActivated(note.text())
        else go(currentLocator.value.copy(href = Url(href)!!, locations = Locator.Locations(fragments = listOfNotNull(id.ifEmpty { null })),
            text = Locator.Text()))
        return true
    }

    private fun rectOf(range: IntRange): RectF? {
        val layout = textView.layout ?: return null
        val first = layout.getLineForOffset(range.first)
        val last = layout.getLineForOffset(range.last + 1)
        val dx = textView.totalPaddingLeft.toFloat()
        val dy = (textView.totalPaddingTop - scrollView.scrollY).toFloat()
        val right = if (first == last) layout.getPrimaryHorizontal(range.last + 1) else layout.width.toFloat()
        return RectF(layout.getPrimaryHorizontal(range.first) + dx, layout.getLineTop(first) + dy, right + dx, layout.getLineBottom(last) + dy)
    }

    override suspend fun currentSelection(): Selection? = selection()

    private fun selection(): Selection? {
        val start = textView.selectionStart
        val end = textView.selectionEnd
        if (start < 0 || end <= start) return null
        val plain = textView.text.toString()
        val locator = locatorAt(start.toDouble() / plain.length).copy(text = Locator.Text(
            before = plain.substring((start - 50).coerceAtLeast(0), start),
            highlight = plain.substring(start, end),
            after = plain.substring(end, (end + 50).coerceAtMost(plain.length))))
        return Selection(locator, rectOf(start until end))
    }

    override fun clearSelection() {
        (textView.text as? Spannable)?.let { TextSelection.removeSelection(it) }
    }

    companion object {
        fun createFactory(publication: Publication, initialLocator: Locator?, listener: Listener?, configuration: Configuration): FragmentFactory =
            createFragmentFactory { EpubNavigatorFragment(publication, initialLocator, listener, configuration) }
    }
}

/** The text that an HTML resource's body shows, as the navigator and the TTS navigator read it. */
internal fun renderHtml(document: Document): Spanned =
    HtmlCompat.fromHtml(document.body().html(), HtmlCompat.FROM_HTML_MODE_LEGACY)
