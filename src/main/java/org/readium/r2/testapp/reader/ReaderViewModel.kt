/*
 * Gives every fragment of the reader one shared state for the open book. Highlights live in the
 * database. Each change runs on the IO dispatcher, and then the book's whole list is reloaded into
 * a flow; combined with the active id, that flow yields the decorations to draw. As the EPUB
 * navigator's listener, the model records the text selection for new highlights and forwards
 * footnotes and resource changes as commands for the visual fragment. Progression is saved through
 * the app's book repository, and reading aloud, when there is any, stops when the model is
 * cleared.
 */
package org.readium.r2.testapp.reader

import androidx.annotation.ColorInt
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.Selection
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.testapp.Application
import org.readium.r2.testapp.data.db.AppDatabase
import org.readium.r2.testapp.data.model.Highlight
import org.readium.r2.testapp.reader.tts.TtsViewModel
import org.readium.r2.testapp.utils.EventChannel

/**
 * The state of the book open in ReaderActivity, shared by its fragments: the progression, the
 * highlights and their decorations, read aloud (for a book with text), and the commands that the
 * navigator sends to the visual fragment. It listens to the navigator.
 */
class ReaderViewModel(
    private val app: Application,
    private val readerInitData: ReaderInitData
) : ViewModel(), EpubNavigatorFragment.Listener {

    /**
     * Both read straight from readerInitData, which stays fixed for the model's life.
     */
    val bookId: Long get() = readerInitData.bookId
    val publication: Publication get() = readerInitData.publication

    val initialLocation: Locator? get() = readerInitData.initialLocation

    /** Reading aloud, for a book with text. */
    val tts: TtsViewModel? =
        if (publication.readingOrder.any { it.mediaType?.toString()?.contains("html") == true }) TtsViewModel(app, viewModelScope, publication)
        else null

    /**
     * Built on a buffered channel in viewModelScope; each navigator callback below sends one
     * command into it.
     */
    val visualFragmentChannel = EventChannel(Channel<VisualFragmentCommand>(Channel.BUFFERED), viewModelScope)

    sealed class VisualFragmentCommand {
        class ShowPopup(val text: CharSequence) : VisualFragmentCommand()
        object OnPreGoPreviousResource : VisualFragmentCommand()
        object OnPreGoNextResource : VisualFragmentCommand()
        class OnPostGoPreviousResource(val locator: Locator) : VisualFragmentCommand()
        class OnPostGoNextResource(val locator: Locator) : VisualFragmentCommand()
    }

    /**
     * Runs in viewModelScope without waiting and returns the Job.
     */
    fun saveProgression(locator: Locator) = viewModelScope.launch {
        app.bookRepository.saveProgression(locator, bookId)
    }

    // Highlights

    private val highlightsDao = AppDatabase.getDatabase(app).highlightsDao()
    /**
     * Only loadHighlights sets it, replacing the whole list.
     */
    private val highlights = MutableStateFlow<List<Highlight>>(emptyList())

    /** The highlight whose popup is open, drawn as active. */
    val activeHighlightId = MutableStateFlow<Long?>(null)

    /**
     * Recomputed whenever the list or the active id changes. For example, highlight 7 with an
     * annotation gives 7-highlight and 7-annotation, both drawn active while activeHighlightId is
     * 7.
     */
    val highlightDecorations = combine(highlights, activeHighlightId) { highlights, activeId ->
        highlights.flatMap { it.toDecorations(isActive = it.id == activeId) }
    }

    /** Nothing searches the book here, so no search result is drawn. */
    val searchDecorations: StateFlow<List<Decoration>> = MutableStateFlow(emptyList())

    /** The navigator's text selection, which a new highlight marks. */
    private var selection: Selection? = null

    init {
        // The first load starts as soon as the model exists, so the decorations start empty and
        // then fill in.
        viewModelScope.launch { loadHighlights() }
    }

    private suspend fun loadHighlights() {
        highlights.value = withContext(Dispatchers.IO) { highlightsDao.getHighlightsForBook(bookId) }
    }

    /**
     * The write and the reload run in order in one coroutine, so the reload sees the change; the
     * returned Job lets callers wait for both.
     */
    private fun updateHighlights(change: () -> Unit) = viewModelScope.launch {
        withContext(Dispatchers.IO) { change() }
        loadHighlights()
    }

    /**
     * Reads the database directly, not the cached list.
     */
    suspend fun highlightById(id: Long): Highlight? = withContext(Dispatchers.IO) { highlightsDao.getHighlightById(id) }

    /**
     * The default empty annotation means no annotation mark is drawn.
     */
    fun addHighlight(locator: Locator, style: Highlight.Style, @ColorInt tint: Int, annotation: String = "") =
        updateHighlights { highlightsDao.insertHighlight(Highlight(bookId, style, tint, locator, annotation)) }

    /** Restyles highlight [id], or with no id marks the current selection. */
    fun addOrUpdateHighlight(id: Long?, style: Highlight.Style, @ColorInt tint: Int) {
        // With no id and no current selection, nothing is added.
        if (id != null) updateHighlights { highlightsDao.updateHighlightStyle(id, style, tint) }
        else selection?.let { addHighlight(it.locator, style, tint) }
    }

    fun updateHighlightAnnotation(id: Long, annotation: String) =
        updateHighlights { highlightsDao.updateHighlightAnnotation(id, annotation) }

    fun deleteHighlight(id: Long) = updateHighlights { highlightsDao.deleteHighlight(id) }

    private fun Highlight.toDecorations(isActive: Boolean): List<Decoration> {
        // The id in extras lets a tap on either decoration lead back to its highlight.
        val extras = mapOf("id" to id)
        val style = when (style) {
            Highlight.Style.HIGHLIGHT -> Decoration.Style.Highlight(tint, isActive)
            Highlight.Style.UNDERLINE -> Decoration.Style.Underline(tint, isActive)
        }
        // The annotation mark is left out when the annotation is blank, so each highlight gives
        // one or two decorations.
        return listOfNotNull(
            Decoration("$id-highlight", locator, style, extras),
            Decoration("$id-annotation", locator, DecorationStyleAnnotationMark(tint), extras).takeIf { annotation.isNotBlank() }
        )
    }

    // The navigator's listener

    override fun onSelectionChanged(selection: Selection?) {
        // Null when the selection is cleared, and then addOrUpdateHighlight with no id adds
        // nothing.
        this.selection = selection
    }

    /**
     * Each callback here is forwarded unchanged as a command for the visual fragment.
     */
    override fun onFootnoteActivated(text: String) = visualFragmentChannel.send(VisualFragmentCommand.ShowPopup(text))

    override fun onPreGoPreviousResource() = visualFragmentChannel.send(VisualFragmentCommand.OnPreGoPreviousResource)

    override fun onPreGoNextResource() = visualFragmentChannel.send(VisualFragmentCommand.OnPreGoNextResource)

    override fun onPostGoPreviousResource(locator: Locator) =
        visualFragmentChannel.send(VisualFragmentCommand.OnPostGoPreviousResource(locator))

    override fun onPostGoNextResource(locator: Locator) =
        visualFragmentChannel.send(VisualFragmentCommand.OnPostGoNextResource(locator))

    /**
     * Stops reading aloud when the model is cleared, if the book has it.
     */
    override fun onCleared() {
        tts?.stop()
    }

    /**
     * Ignores modelClass and always builds a ReaderViewModel from the given app and book; the
     * unchecked cast relies on callers asking for that class.
     */
    class Factory(private val app: Application, private val readerInitData: ReaderInitData) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ReaderViewModel(app, readerInitData) as T
    }
}
