/*
 * Keeps one opened Publication per book id from open() to close(). open() loads the book's record,
 * opens its file off the main thread and stores it with the saved starting point. ReaderActivity
 * then reads that entry by id.
 */
package org.readium.r2.testapp.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.streamer.PublicationOpener
import org.readium.r2.testapp.data.BookRepository
import java.io.File
import java.net.URI

/** A book opened for the reader, and where to start: its saved progression. */
data class ReaderInitData(val bookId: Long, val publication: Publication, val initialLocation: Locator?)

/** Opens the books of the database for ReaderActivity and keeps them open until closed. */
class ReaderRepository(private val bookRepository: BookRepository) {

    class OpenError(message: String?, cause: Throwable? = null) : Exception(message, cause) {
        fun toUserError(): String = message ?: "Cannot open the book."
    }

    private val repository = mutableMapOf<Long, ReaderInitData>()

    operator fun get(bookId: Long): ReaderInitData? = repository[bookId]

    suspend fun open(bookId: Long): Try<Unit, OpenError> {
        // An unknown id fails without touching the map.
        val book = bookRepository.get(bookId) ?: return Try.failure(OpenError("Cannot find book in database."))
        val publication = try {
            // Accepts both a file: URI and a plain path.
            val file = if (book.href.startsWith("file:")) File(URI(book.href)) else File(book.href)
            // A book with no media type is opened as EPUB. Any exception thrown while opening
            // becomes an OpenError carrying its message.
            withContext(Dispatchers.IO) { PublicationOpener.open(file, book.mediaType ?: MediaType.EPUB) }
        } catch (e: Exception) {
            return Try.failure(OpenError(e.message, e))
        }
        // A missing or unreadable saved progression gives a null start location rather than a
        // failure.
        val initialLocation = book.progression?.let { runCatching { Locator.fromJSON(JSONObject(it)) }.getOrNull() }
        // Reopening a book replaces its entry and closes the publication it held.
        repository.put(bookId, ReaderInitData(bookId, publication, initialLocation))?.publication?.close()
        return Try.success(Unit)
    }

    fun close(bookId: Long) {
        repository.remove(bookId)?.publication?.close()
    }

    /**
     * Copies the keys first, because close() removes entries from the map being walked.
     */
    fun closeAll() = repository.keys.toList().forEach { close(it) }
}
