// Stand-in for Readium kotlin-toolkit's PdfNavigatorFragment (org.readium.r2.navigator.pdf), a
// renderer: it shows a PDF a page at a time, as the page's number and its text (pdfbox-android).
// S is its settings' type; P, its preferences' type, isn't used by the stand-in.
package org.readium.r2.navigator.pdf

import android.content.Context
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentFactory
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.ResourceNavigatorFragment
import org.readium.r2.navigator.util.createFragmentFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * Shows a page only as its extracted text under a page count, where Readium's PdfNavigatorFragment
 * draws the page itself through a PDF engine; the settings flow is never updated here.
 */
class PdfNavigatorFragment<S : Any, P : Any>(
    publication: Publication,
    initialLocator: Locator?,
    listener: OverflowableNavigator.Listener?,
    settings: S
) : ResourceNavigatorFragment(publication, initialLocator, listener) {

    val settings: StateFlow<S> = MutableStateFlow(settings)

    private lateinit var pageView: TextView
    private var document: PDDocument? = null

    override fun createContent(context: Context): View {
        PDFBoxResourceLoader.init(context.applicationContext)
        pageView = TextView(context).apply { setPadding(32, 32, 32, 32) }
        return ScrollView(context).apply { addView(pageView) }
    }

    override fun show(position: Locator, target: Locator?) {
        val page = position.locations.position ?: 1
        val document = document ?: publication.get(position.href)?.let { PDDocument.load(it) }?.also { document = it }
        val text = document?.let { PDFTextStripper().apply { startPage = page; endPage = page }.getText(it) } ?: ""
        pageView.text = "$page / ${publication.positions.size}\n\n$text"
        updateLocator(0.0)
    }

    override fun onDestroy() {
        document?.close()
        super.onDestroy()
    }

    companion object {
        fun <S : Any, P : Any> createFactory(publication: Publication, initialLocator: Locator?, listener: OverflowableNavigator.Listener?, settings: S): FragmentFactory =
            createFragmentFactory { PdfNavigatorFragment<S, P>(publication, initialLocator, listener, settings) }
    }
}
