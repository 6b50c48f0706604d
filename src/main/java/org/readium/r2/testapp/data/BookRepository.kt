package org.readium.r2.testapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.testapp.data.db.BooksDao
import org.readium.r2.testapp.data.model.Book

/** The reader's books and their progression; the database is used off the main thread. */
class BookRepository(private val booksDao: BooksDao) {

    suspend fun get(id: Long): Book? = withContext(Dispatchers.IO) { booksDao.get(id) }

    /** The last saved Locator JSON, or null. */
    suspend fun getProgression(id: Long): String? = get(id)?.progression

    suspend fun saveProgression(locator: Locator, bookId: Long) = withContext(Dispatchers.IO) {
        booksDao.saveProgression(locator.toJSON().toString(), bookId)
    }

    /**
     * Inserts the book under [id] (0 when null). A row there already stays, unless it is a
     * placeholder without a file (an empty href): then it takes this file and keeps its progression.
     */
    suspend fun insertBookIfNotPresent(id: Long?, href: String, mediaType: MediaType, title: String?, author: String?) =
        withContext(Dispatchers.IO) {
            val book = Book(id = id ?: 0, creation = System.currentTimeMillis(), href = href, title = title,
                author = author, identifier = "", type = mediaType.toString())
            val present = booksDao.get(id ?: 0)
            if (present == null) {
                booksDao.insertBook(book)
            } else if (present.href.isEmpty() && href.isNotEmpty()) {
                booksDao.updateBook(book.copy(creation = present.creation, progression = present.progression))
            }
        }

    suspend fun findByLikeHref(href: String): Long? = withContext(Dispatchers.IO) { booksDao.findByLikeHref(href) }
}
