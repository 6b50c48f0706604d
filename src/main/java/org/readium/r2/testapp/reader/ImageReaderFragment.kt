/*
 * Sets up an ImageNavigatorFragment the same way as the EPUB reader and reuses its tag. The
 * factory goes in before super.onCreate, and the child is added only on first creation and then
 * found by tag.
 */
package org.readium.r2.testapp.reader

import android.os.Bundle
import android.view.View
import androidx.fragment.app.commitNow
import org.readium.r2.navigator.image.ImageNavigatorFragment
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.testapp.R
import org.readium.r2.testapp.reader.EpubReaderFragment.Companion.NAVIGATOR_FRAGMENT_TAG

/** Reads a comic, an image at a time. */
@ExperimentalReadiumApi
class ImageReaderFragment : VisualReaderFragment() {

    override lateinit var navigator: ImageNavigatorFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so that restored child fragments are built by this factory.
        childFragmentManager.fragmentFactory = ImageNavigatorFragment.createFactory(model.publication, model.initialLocation, model)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // commitNow makes the new fragment visible to findFragmentByTag on the next line.
            childFragmentManager.commitNow {
                add(R.id.fragment_reader_container, ImageNavigatorFragment::class.java, Bundle(), NAVIGATOR_FRAGMENT_TAG)
            }
        }
        navigator = childFragmentManager.findFragmentByTag(NAVIGATOR_FRAGMENT_TAG) as ImageNavigatorFragment
        super.onViewCreated(view, savedInstanceState)
    }
}
