/*
 * Hosts a Pdfium-backed PdfNavigatorFragment the same way as the other visual readers. The factory
 * goes in before super.onCreate, the child is added once under the shared tag, and then it is
 * found by that tag.
 */
package org.readium.r2.testapp.reader

import android.os.Bundle
import android.view.View
import androidx.fragment.app.commitNow
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.adapter.pdfium.navigator.PdfiumSettings
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.testapp.R
import org.readium.r2.testapp.reader.EpubReaderFragment.Companion.NAVIGATOR_FRAGMENT_TAG

/** Reads a PDF, a page at a time. */
@ExperimentalReadiumApi
class PdfReaderFragment : VisualReaderFragment() {

    override lateinit var navigator: PdfNavigatorFragment<PdfiumSettings, PdfiumPreferences>

    override fun onCreate(savedInstanceState: Bundle?) {
        // Built from the shared model's publication, start location and model, with default
        // PdfiumSettings.
        childFragmentManager.fragmentFactory = PdfNavigatorFragment.createFactory<PdfiumSettings, PdfiumPreferences>(
            model.publication, model.initialLocation, model, PdfiumSettings())
        super.onCreate(savedInstanceState)
    }

    /**
     * The type arguments are erased at run time, so the cast below checks only the class; the
     * suppression covers that.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After a restore the child already exists and is only looked up.
        if (savedInstanceState == null) {
            childFragmentManager.commitNow {
                add(R.id.fragment_reader_container, PdfNavigatorFragment::class.java, Bundle(), NAVIGATOR_FRAGMENT_TAG)
            }
        }
        navigator = childFragmentManager.findFragmentByTag(NAVIGATOR_FRAGMENT_TAG) as PdfNavigatorFragment<PdfiumSettings, PdfiumPreferences>
        super.onViewCreated(view, savedInstanceState)
    }
}
