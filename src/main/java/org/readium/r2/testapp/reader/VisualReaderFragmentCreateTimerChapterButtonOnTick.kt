/*
 * Counterpart to hideChapterButtonsOnFinish: re-caches the chapter layouts from the binding and
 * makes them visible, with the set shown depending on the navigator type.
 */
package org.readium.r2.testapp.reader

import android.view.View
import org.readium.r2.navigator.epub.EpubNavigatorFragment

internal fun VisualReaderFragment.showChapterButtonsOnTick() {
    try {
        layoutPrevChapter = binding.layoutPrevChapter
        layoutNextChapter = binding.layoutNextChapter
        // Other navigators show both buttons unconditionally; for EPUB each button is set to GONE
        // instead when there is no chapter on that side.
        if (navigator !is EpubNavigatorFragment) {
            layoutPrevChapter.visibility = View.VISIBLE
            layoutNextChapter.visibility = View.VISIBLE
        } else {
            if (hasPreviousChapter()) {
                layoutPrevChapter.visibility = View.VISIBLE
            } else {
                layoutPrevChapter.visibility = View.GONE
            }

            if (hasNextChapter()) {
                layoutNextChapter.visibility = View.VISIBLE
            } else {
                layoutNextChapter.visibility = View.GONE
            }
        }
    } catch (e: Exception) {
    }
}
