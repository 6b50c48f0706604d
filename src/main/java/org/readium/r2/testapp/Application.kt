package org.readium.r2.testapp

import android.content.ContextWrapper
import org.readium.r2.testapp.data.BookRepository
import org.readium.r2.testapp.data.db.AppDatabase
import org.readium.r2.testapp.reader.ReaderRepository

/**
 * The reader's part of the app. MyApplication creates it (R23ServerHolder) and hands itself in,
 * so that this is a Context of the app too.
 */
class Application : ContextWrapper(null) {

    lateinit var bookRepository: BookRepository
        private set

    lateinit var readerRepository: ReaderRepository
        private set

    fun onCreate(application: android.app.Application) {
        attachBaseContext(application)
        bookRepository = BookRepository(AppDatabase.getDatabase(this).booksDao())
        readerRepository = ReaderRepository(bookRepository)
    }

    fun onTerminate() = readerRepository.closeAll()
}
