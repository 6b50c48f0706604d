/*
 * Hides both the previous- and next-chapter layouts, first caching them from the fragment's
 * binding into its fields.
 */
package org.readium.r2.testapp.reader

import android.view.View

internal fun VisualReaderFragment.hideChapterButtonsOnFinish() {
    try {
        layoutPrevChapter = binding.layoutPrevChapter
        layoutNextChapter = binding.layoutNextChapter
        layoutPrevChapter.visibility = View.GONE
        layoutNextChapter.visibility = View.GONE
    } catch (e: Exception) {
    }
}
