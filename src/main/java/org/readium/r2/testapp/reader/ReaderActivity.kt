package org.readium.r2.testapp.reader

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.nortazo.orange.r23.R23ServerHolder

/**
 * Hosts the reader of a book that ReaderRepository has opened (ReaderActivityContract gives its
 * id); it finishes when the book isn't open. It hands the arguments back as its result.
 */
class ReaderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = ReaderActivityContract.parseIntent(intent)
        val readerData = arguments?.let { R23ServerHolder.getInstance().r23App?.readerRepository?.get(it.bookId) }
        if (readerData == null) {
            finish()
            return
        }
        title = readerData.publication.metadata.title
        setResult(RESULT_OK, intent)
    }
}
