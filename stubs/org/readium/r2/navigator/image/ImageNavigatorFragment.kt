// Stand-in for Readium kotlin-toolkit's ImageNavigatorFragment (org.readium.r2.navigator.image),
// a renderer: it shows the images of a comic's reading order one at a time, fitted to the screen.
package org.readium.r2.navigator.image

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentFactory
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.ResourceNavigatorFragment
import org.readium.r2.navigator.util.createFragmentFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * Decodes the whole resource into one fit-centred ImageView and always reports progression 0,
 * while Readium's ImageNavigatorFragment pages through the images in a pager.
 */
class ImageNavigatorFragment(
    publication: Publication,
    initialLocator: Locator?,
    listener: OverflowableNavigator.Listener?
) : ResourceNavigatorFragment(publication, initialLocator, listener) {

    private lateinit var imageView: ImageView

    override fun createContent(context: Context): View =
        ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }.also { imageView = it }

    override fun show(position: Locator, target: Locator?) {
        val bytes = publication.get(position.href)
        imageView.setImageBitmap(bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) })
        updateLocator(0.0)
    }

    companion object {
        fun createFactory(publication: Publication, initialLocator: Locator?, listener: OverflowableNavigator.Listener?): FragmentFactory =
            createFragmentFactory { ImageNavigatorFragment(publication, initialLocator, listener) }
    }
}
