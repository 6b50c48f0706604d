/*
 * Hosts an EpubNavigatorFragment as a child fragment. A factory built from the shared model's
 * publication, start location and listener, plus the selection callback, creates the navigator;
 * onViewCreated adds it once and then finds it by tag.
 */
package org.readium.r2.testapp.reader

import android.os.Bundle
import android.view.View
import androidx.fragment.app.commitNow
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.testapp.R

/** Reads an EPUB, with text selection for highlights, notes and quotes. */
@ExperimentalReadiumApi
class EpubReaderFragment : VisualReaderFragment() {

    override lateinit var navigator: EpubNavigatorFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // The factory must be in place before super.onCreate, which restores child fragments and
        // needs it to build them.
        childFragmentManager.fragmentFactory = EpubNavigatorFragment.createFactory(
            model.publication, model.initialLocation, model,
            EpubNavigatorFragment.Configuration(selectionActionModeCallback = customSelectionActionModeCallback))
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Added only on first creation; after a restore the child manager already holds the
        // navigator.
        if (savedInstanceState == null) {
            // commitNow, so the lookup below finds the fragment at once.
            childFragmentManager.commitNow {
                add(R.id.fragment_reader_container, EpubNavigatorFragment::class.java, Bundle(), NAVIGATOR_FRAGMENT_TAG)
            }
        }
        // Set before super.onViewCreated runs, so the navigator is ready by then.
        navigator = childFragmentManager.findFragmentByTag(NAVIGATOR_FRAGMENT_TAG) as EpubNavigatorFragment
        super.onViewCreated(view, savedInstanceState)
    }

    companion object {
        const val NAVIGATOR_FRAGMENT_TAG = "navigator"
    }
}
