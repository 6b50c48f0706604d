// Stand-in for Readium kotlin-toolkit's TtsNavigator (org.readium.navigator.media.tts): reads a
// publication aloud through its engine, an utterance (a sentence) at a time, from a locator on and
// resource after resource of the reading order, and tells which utterance it is at.
package org.readium.navigator.media.tts

import java.text.BreakIterator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jsoup.Jsoup
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.r2.navigator.epub.renderHtml
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class TtsNavigator(private val publication: Publication, initialLocator: Locator?, private val engine: AndroidTtsEngine) {

    private val resources = publication.readingOrder.filter { it.mediaType?.toString()?.contains("html") == true }
    private var resource = resources.indexOfFirst { it.href.toString() == initialLocator?.href?.toString()?.substringBefore('#') }
        .coerceAtLeast(0)
    private var utterances = utterancesOf(resource)
    private var index = initialLocator?.let { start ->
        utterances.indexOfFirst { it.text.highlight == start.text.highlight && start.text.highlight != null }.takeIf { it >= 0 }
            ?: utterances.indexOfFirst { (it.locations.progression ?: 0.0) >= (start.locations.progression ?: 0.0) }.takeIf { it >= 0 }
    } ?: 0

    private val _utterance = MutableStateFlow<Locator?>(null)
    private val _playing = MutableStateFlow(false)

    /** The utterance being read, with its text; null when the publication has nothing to read. */
    val utterance: StateFlow<Locator?> = _utterance
    val playing: StateFlow<Boolean> = _playing

    init {
        while (utterances.isEmpty() && resource + 1 < resources.size) utterances = utterancesOf(++resource)
        _utterance.value = utterances.getOrNull(index.coerceAtMost(utterances.lastIndex))
    }

    fun play() {
        val utterance = _utterance.value ?: return
        _playing.value = true
        engine.speak(utterance.text.highlight ?: "") { skipToNextUtterance(endOfPublicationPauses = true) }
    }

    fun pause() {
        _playing.value = false
        engine.stop()
    }

    fun close() = pause()

    fun skipToPreviousUtterance() = moveTo(-1)

    fun skipToNextUtterance() = moveTo(+1)

    private fun skipToNextUtterance(endOfPublicationPauses: Boolean) {
        if (!moveTo(+1) && endOfPublicationPauses) pause()
    }

    /** Moves [step] utterances, across resources; false at either end of the publication. */
    private fun moveTo(step: Int): Boolean {
        var r = resource
        var i = index + step
        var list = utterances
        while (i !in list.indices) {
            r += step
            if (r !in resources.indices) return false
            list = utterancesOf(r)
            i = if (step > 0) 0 else list.lastIndex
        }
        resource = r
        utterances = list
        index = i
        _utterance.value = list[i]
        if (_playing.value) play()
        return true
    }

    private fun utterancesOf(r: Int): List<Locator> {
        val link: Link = resources.getOrNull(r) ?: return emptyList()
        val text = renderHtml(Jsoup.parse(publication.get(link.href)?.toString(Charsets.UTF_8) ?: "")).toString()
        // Sentences are split by the device's default locale in this stub, while Readium's
        // TtsNavigator tokenizes by the language of the publication.
        val sentences = BreakIterator.getSentenceInstance()
        sentences.setText(text)
        val result = mutableListOf<Locator>()
        var start = sentences.first()
        var end = sentences.next()
        while (end != BreakIterator.DONE) {
            val sentence = text.substring(start, end)
            val from = start + (sentence.length - sentence.trimStart().length)
            val to = end - (sentence.length - sentence.trimEnd().length)
            if (from < to) result += Locator(link.href, link.mediaType!!, link.title,
                Locator.Locations(progression = from.toDouble() / text.length),
                Locator.Text(text.substring((from - 50).coerceAtLeast(0), from), text.substring(from, to),
                    text.substring(to, (to + 50).coerceAtMost(text.length))))
            start = end
            end = sentences.next()
        }
        return result
    }
}
