/*
 * Stores a book id and an optional media type in ReaderActivity's intent extras, and reads them
 * back both when the activity starts and from its result.
 */
package org.readium.r2.testapp.reader

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/** Starts ReaderActivity on a book that the reader repository has opened. */
class ReaderActivityContract : ActivityResultContract<ReaderActivityContract.Arguments, ReaderActivityContract.Arguments?>() {

    data class Arguments(val bookId: Long, val mediaType: String? = null)

    override fun createIntent(context: Context, input: Arguments): Intent =
        Intent(context, ReaderActivity::class.java)
            .putExtra(BOOK_ID, input.bookId)
            .putExtra(MEDIA_TYPE, input.mediaType)

    /**
     * The result intent is the activity's own, so the caller gets the same arguments back. The
     * result code is not checked, and a null intent gives null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Arguments? = intent?.let { parseIntent(it) }

    companion object {
        private const val BOOK_ID = "bookId"
        private const val MEDIA_TYPE = "mediaType"

        /**
         * Without a bookId extra this yields null; a missing media type stays null.
         */
        fun parseIntent(intent: Intent): Arguments? =
            if (intent.hasExtra(BOOK_ID)) Arguments(intent.getLongExtra(BOOK_ID, 0), intent.getStringExtra(MEDIA_TYPE)) else null
    }
}
