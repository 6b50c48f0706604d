/*
 * Runs book-library and reader operations inside the lifecycle owner's coroutine scope and reports
 * each outcome to the caller through an Android Handler. Results arrive as a Message whose `what`
 * is 0 on success and 1 on failure, with `obj` carrying the payload or error where one exists;
 * openBook also uses 2. Reading progress is stored as a Locator, so strings passed in or out are
 * Locator JSON. openBook inserts the book if needed, optionally seeds a starting position, opens
 * it in the reader repository and then launches the reader activity. Database backup and restore
 * are handed to the Room backup/restore library.
 */
package org.readium.r2.testapp.bookshelf

import android.app.Activity
import android.os.Handler
import android.os.Message
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import ir.androidexception.roomdatabasebackupandrestore.Backup
import ir.androidexception.roomdatabasebackupandrestore.Restore
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.testapp.Application
import org.readium.r2.testapp.data.db.AppDatabase
import org.readium.r2.testapp.data.model.Book
import org.readium.r2.testapp.reader.ReaderActivityContract

/**
 * When readerLauncher is null, openBook cannot start the reader and reports that with `what` 2
 * instead of launching.
 */
class BookUtils(private val lifecycleOwner: LifecycleOwner,
                private val application: Application,
                private val readerLauncher: ActivityResultLauncher<ReaderActivityContract.Arguments>?) {

    /**
     * Lets callers outside a coroutine open a book; the work is tied to lifecycleScope, so it is
     * cancelled if the owner's lifecycle is destroyed first.
     */
    fun openBookDelegate(
        bookInit: Book,
        activity: Activity,
        handler: Handler,
        locatorHref: String?,
        locatorTitle: String?,
        locatorType: String?,
        startTime: Int?,
        altLocator: String?
    ) {
        lifecycleOwner.lifecycleScope.launch {
            openBook(bookInit, activity, handler, locatorHref, locatorTitle, locatorType, startTime, altLocator)
        }
    }

    /**
     * Sends no message, so the caller gets no signal of success or failure.
     */
    fun closeBook(bookId: Long) {
        lifecycleOwner.lifecycleScope.launch {
            val readerRepository = application.readerRepository
            readerRepository.close(bookId)
        }
    }

    /**
     * Sends `obj` as the stored locator's totalProgression. Any exception, JSON parsing included,
     * becomes `what` 1 with no `obj`.
     */
    fun getProgression(bookId: Long, handler: Handler) {
        lifecycleOwner.lifecycleScope.launch {
            try {
                val bookRepository = application.bookRepository
                val progression = bookRepository.getProgression(bookId)
                val progressionJson = progression.toString()

                // A JSON object that is not a valid locator gives null here, so `obj` is null
                // while `what` is still 0.
                val locator = Locator.fromJSON(JSONObject(progressionJson))

                val totalProgression = locator?.locations?.totalProgression
                val message = Message()
                message.what = 0
                message.obj = totalProgression
                handler.sendMessage(message)
            } catch (e: Exception) {
                val message = Message()
                message.what = 1
                handler.sendMessage(message)
            }
        }
    }

    /**
     * Hands back the stored progression text unchanged, with no check that it parses as a locator.
     */
    fun getProgressionAsJson(bookId: Long, handler: Handler) {
        lifecycleOwner.lifecycleScope.launch {
            try {
                val bookRepository = application.bookRepository
                val progression = bookRepository.getProgression(bookId)

                val progressionJson = progression.toString()

                val message = Message()
                message.what = 0
                message.obj = progressionJson
                handler.sendMessage(message)
            } catch (e: Exception) {
                val message = Message()
                message.what = 1
                handler.sendMessage(message)
            }
        }
    }

    fun getBookMediaType(bookId: Long, handler: Handler) {
        lifecycleOwner.lifecycleScope.launch {
            try {
                val bookRepository = application.bookRepository
                val book = bookRepository.get(bookId)

                // If no book has this id, the safe call yields null, and toString on null gives
                // the text "null", which is still sent with `what` 0.
                val mediaType = book?.mediaType.toString()

                val message = Message()
                message.what = 0
                message.obj = mediaType
                handler.sendMessage(message)
            } catch (e: Exception) {
                val message = Message()
                message.what = 1
                handler.sendMessage(message)
            }
        }
    }

    /**
     * Saves a progression for a book that may not yet be in the database, creating a placeholder
     * row first so the saved position has a book to belong to.
     */
    fun saveProgression(bookId: Long, progression: String,
                        bookName: String?, authorName: String?, mediaType: String?,
                        handler: Handler) {
        lifecycleOwner.lifecycleScope.launch {
            try {
                val bookRepository = application.bookRepository

                val locator = Locator.fromJSON(JSONObject(progression))

                if (locator != null) {
                    // The placeholder has an empty href and uses "-" for a missing title or
                    // author. The media type defaults to EPUB, and a string MediaType cannot parse
                    // throws at `!!` and is reported as `what` 1.
                    application.bookRepository.insertBookIfNotPresent(
                        bookId, "",
                        MediaType(mediaType ?: MediaType.EPUB.toString())!!,
                        bookName ?: "-", authorName ?: "-")
                    bookRepository.saveProgression(locator, bookId)
                } else {
                    val message = Message()
                    message.what = 1
                    handler.sendMessage(message)
                    // Leaves the coroutine so the success message below is not sent after a
                    // failure.
                    return@launch
                }

                val message = Message()
                message.what = 0
                handler.sendMessage(message)
            } catch (e: Exception) {
                val message = Message()
                message.what = 1
                handler.sendMessage(message)
            }
        }
    }

    /**
     * Steps run in order: ensure the book row, optionally overwrite its saved position, open it in
     * the reader repository, then report and launch. The `!!` on the media type is outside any
     * try, so an unparseable type aborts before anything else happens.
     */
    suspend fun openBook(bookInit: Book,
                         activity: Activity,
                         handler: Handler,
                         locatorHref: String?,
                         locatorTitle: String?,
                         locatorType: String?,
                         startTime: Int?,
                         altLocator: String?
    ) {
       application.bookRepository.insertBookIfNotPresent(
           bookInit.id,
           bookInit.href,
           MediaType(bookInit.type)!!,
           bookInit.title,
           bookInit.author
       )

        val book = bookInit

        // A book without an id is saved and opened under id 0.
        val bookId = book.id ?: 0

        // altLocator takes precedence over locatorHref. When both are null, whatever progression
        // is already stored is used.
        if (altLocator == null) {
            if (locatorHref != null) {
                try {
                    var href = locatorHref
                    var cssSelector: String? = null
                    // For example, "ch1.xhtml#sec2" gives href "ch1.xhtml" and selector "sec2".
                    // With limit 2, any later '#' stays inside the selector.
                    if (href.contains("#")) {
                        val split = href.split("#", limit = 2)
                        href = split[0]
                        cssSelector = split.getOrNull(1)
                    }

                    // With selector "sec2" and startTime 90, fragments become ["sec2", "t=90"]. A
                    // null locatorTitle throws at `!!` and skips the save.
                    val progression = Locator(
                        href = Url(href)!!,
                        mediaType = MediaType(locatorType ?: "text/html")!!,
                        title = locatorTitle!!,
                        // An audio chapter's start time is a "t=seconds" fragment, as audio locators hold it.
                        locations = Locator.Locations(fragments = listOfNotNull(cssSelector, startTime?.let { "t=$it" })),
                        text = Locator.Text()
                    )
                    // Errors in seeding are only printed, so the book still opens at its previous
                    // position.
                    application.bookRepository.saveProgression(progression, bookId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            try {
                // Fails before saving when the book row is absent, rather than storing a position
                // with no owning book.
                application.bookRepository.get(bookId) ?: throw Exception("Cannot find book in database.")
                val locator = Locator.fromJSON(JSONObject(altLocator))
                if (locator != null) {
                    application.bookRepository.saveProgression(locator, bookId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // On failure, `obj` is the book's href so the caller can tell which file failed to open.
        application.readerRepository.open(bookId)
            .onFailure {
                val message = Message()
                message.what = 1
                message.obj = book.href
                it.toUserError()
                handler.sendMessage(message)
            }.onSuccess {
                if (readerLauncher == null) {
                    val message = Message()
                    message.what = 2
                    message.obj = book.href
                    handler.sendMessage(message)
                    // onSuccess takes an inline lambda, so this return leaves openBook itself.
                    return
                }

                // The success message is sent before the reader activity is launched.
                val message = Message()
                message.what = 0
                message.obj = book.href
                handler.sendMessage(message)

                val arguments = ReaderActivityContract.Arguments(
                    bookId = bookId,
                    mediaType = book.type
                )
                readerLauncher.launch(arguments)
            }
    }

    /**
     * Picks "new_algorithm" only when each path either matches no book or matches fileNumId. With
     * fileNumId 5: ids 5 and null give new, but an id of 7 gives legacy. A null fileNumId turns
     * any match into legacy.
     */
    fun findByLikeHref(filePath: String, localFilePath: String,
                       fileNumId: Long?, handler: Handler) {
        lifecycleOwner.lifecycleScope.launch {
            try {
                val bookRepository = application.bookRepository

                val id = bookRepository.findByLikeHref(filePath)
                val locId = bookRepository.findByLikeHref(localFilePath)

                // The legacy algorithm is needed when either path already belongs to another book.
                val result = if (
                    !((id != null && id != fileNumId) || (locId != null && locId != fileNumId))
                ) {
                    "new_algorithm"
                } else {
                    "legacy_algorithm"
                }

                val message = Message()
                message.what = 0
                message.obj = result
                handler.sendMessage(message)
            } catch (e: Exception) {
                val message = Message()
                message.what = 1
                message.obj = e.localizedMessage
                handler.sendMessage(message)
            }
        }
    }

    fun backupDb(path: String, fileName: String, handler: Handler) {
        lifecycleOwner.lifecycleScope.launch {
            val init = Backup.Init()
                .database(AppDatabase.getDatabase(application))
                .path(path)
                .fileName(fileName)
            // Reports the library's status as `what` 0 or 1 and attaches its error text only when
            // one is given.
            init.onWorkFinishListener { status, error ->
                val message = Message()
                if (status) {
                    message.what = 0
                } else {
                    message.what = 1
                }
                if (error != null) {
                    message.obj = error
                }
                handler.sendMessage(message)
            }.execute()
        }
    }

    /**
     * Follows the same message pattern as backupDb, reading the backup from filePath into the app
     * database.
     */
    fun restoreDb(filePath: String, handler: Handler) {
        lifecycleOwner.lifecycleScope.launch {
            val init = Restore.Init()
                .database(AppDatabase.getDatabase(application))
                .backupFilePath(filePath)
            init.onWorkFinishListener { status, error ->
                val message = Message()
                if (status) {
                    message.what = 0
                } else {
                    message.what = 1
                }
                if (error != null) {
                    message.obj = error
                }
                handler.sendMessage(message)
            }.execute()
        }
    }

}
