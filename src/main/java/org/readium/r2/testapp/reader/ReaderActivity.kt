package org.readium.r2.testapp.reader

import android.os.Bundle
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import com.nortazo.orange.r23.R23ServerHolder
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.testapp.R

/**
 * Hosts the reader of a book that ReaderRepository has opened (ReaderActivityContract gives its
 * id); it finishes when the book isn't open. It shows the book in the fragment for its media type
 * and hands the arguments back as its result.
 */
class ReaderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val app = R23ServerHolder.getInstance().r23App
        val arguments = ReaderActivityContract.parseIntent(intent)
        val readerData = arguments?.let { app?.readerRepository?.get(it.bookId) }
        // The model comes first, so that the fragments that the activity brings back find it.
        if (readerData != null) ViewModelProvider(this, ReaderViewModel.Factory(app!!, readerData))[ReaderViewModel::class.java]
        super.onCreate(savedInstanceState.takeIf { readerData != null })
        if (readerData == null) {
            finish()
            return
        }
        title = readerData.publication.metadata.title
        setResult(RESULT_OK, intent)
        if (savedInstanceState == null) {
            val mediaType = arguments.mediaType?.let { MediaType(it) } ?: readerData.publication.readingOrder.firstOrNull()?.mediaType
            supportFragmentManager.commit { replace(android.R.id.content, readerFragment(mediaType), READER_FRAGMENT_TAG) }
        }
    }

    private fun readerFragment(mediaType: MediaType?): Fragment {
        val type = mediaType?.toString() ?: ""
        return when {
            mediaType?.matches(MediaType.EPUB) == true || "html" in type -> EpubReaderFragment()
            mediaType?.matches(MediaType.PDF) == true -> PdfReaderFragment()
            mediaType?.matches(MediaType.READIUM_AUDIOBOOK_MANIFEST) == true || type.startsWith("audio/") -> AudioReaderFragment()
            else -> ImageReaderFragment()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_reader, menu)
        return super.onCreateOptionsMenu(menu)
    }

    companion object {
        const val READER_FRAGMENT_TAG = "reader"
    }
}
