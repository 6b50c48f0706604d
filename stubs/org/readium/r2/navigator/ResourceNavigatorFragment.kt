// The stand-in's own base of its visual navigators (EpubNavigatorFragment, PdfNavigatorFragment,
// ImageNavigatorFragment), which stand in for Readium kotlin-toolkit's renderers: it shows one of
// the publication's positions at a time (a resource, or a page of a PDF), goes to a locator, a page
// or a resource back and forth, reports where it is, and hands taps to its input listeners.
package org.readium.r2.navigator

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

abstract class ResourceNavigatorFragment(
    protected val publication: Publication,
    initialLocator: Locator?,
    private val listener: OverflowableNavigator.Listener?
) : Fragment(), OverflowableNavigator {

    private val positions = publication.positions
    private val inputListeners = mutableListOf<InputListener>()
    private val locator = MutableStateFlow(initialLocator ?: positions.first())

    /** The index in the publication's positions of what is shown. */
    protected var index = 0
        private set

    override val currentLocator: StateFlow<Locator> get() = locator

    /** The view that shows a position; taps on it reach [onTapContent] and the input listeners. */
    protected abstract fun createContent(context: Context): View

    /** Shows [position], at [target] within it when given. */
    protected abstract fun show(position: Locator, target: Locator?)

    /** Turns a page within the position shown; false at its end. */
    protected open fun turnPage(forward: Boolean): Boolean = false

    /** True when a tap at ([x], [y]) was taken by what it touched. */
    protected open fun onTapContent(x: Float, y: Float): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val gestures = GestureDetector(inflater.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (!onTapContent(e.x, e.y)) {
                    val event = TapEvent(PointF(e.x, e.y))
                    inputListeners.any { it.onTap(event) }
                }
                return true
            }
        })
        return object : FrameLayout(inflater.context) {
            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                gestures.onTouchEvent(ev)
                super.dispatchTouchEvent(ev)
                return true
            }
        }.apply { addView(createContent(context)) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An initial locator in no resource opens at the start, as Readium's navigator does.
        if (!go(locator.value)) go(positions.first())
    }

    override fun addInputListener(listener: InputListener) {
        inputListeners.add(listener)
    }

    override fun go(locator: Locator, animated: Boolean): Boolean {
        val same = positions.indices.filter { href(positions[it]) == href(locator) }
        val i = same.firstOrNull { positions[it].locations.position == locator.locations.position }
            ?: same.firstOrNull { positions[it].locations.fragments.any { f -> f in locator.locations.fragments } }
            ?: same.firstOrNull() ?: return false
        index = i
        if (view != null) show(positions[i], locator) else this.locator.value = locator
        return true
    }

    override val locatorToPreviousResource: Locator?
        get() {
            val first = positions.indexOfFirst { href(it) == href(positions[index]) }
            if (first <= 0) return null
            return positions.first { href(it) == href(positions[first - 1]) }
        }

    override val locatorToNextResource: Locator?
        get() = positions.drop(index + 1).firstOrNull { href(it) != href(positions[index]) }

    override fun goPrevious(animated: Boolean, notify: Boolean): Boolean =
        turnPage(forward = false) || move(index - 1, notify)

    override fun goNext(animated: Boolean, notify: Boolean): Boolean =
        turnPage(forward = true) || move(index + 1, notify)

    /** Goes to position [i]: its end when going back, its start when going forward. */
    private fun move(i: Int, notify: Boolean): Boolean {
        if (i !in positions.indices) return false
        val back = i < index
        val crosses = notify && href(positions[i]) != href(positions[index])
        if (crosses) if (back) listener?.onPreGoPreviousResource() else listener?.onPreGoNextResource()
        index = i
        val position = positions[i]
        show(position, if (back) position.copy(locations = position.locations.copy(progression = 1.0)) else null)
        if (crosses) if (back) listener?.onPostGoPreviousResource(locator.value) else listener?.onPostGoNextResource(locator.value)
        return true
    }

    /** The locator of the position shown, at [progression] (0 to 1) within it. */
    protected fun locatorAt(progression: Double): Locator {
        val position = positions[index]
        val same = positions.indices.filter { href(positions[it]) == href(position) }
        return position.copy(locations = position.locations.copy(
            progression = (same.indexOf(index) + progression) / same.size,
            totalProgression = (index + progression) / positions.size))
    }

    protected fun updateLocator(progression: Double) {
        locator.value = locatorAt(progression)
    }

    protected fun href(locator: Locator): String = locator.href.toString().substringBefore('#')
}
