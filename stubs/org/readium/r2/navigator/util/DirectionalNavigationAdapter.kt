// Stand-in for Readium kotlin-toolkit's DirectionalNavigationAdapter
// (org.readium.r2.navigator.util): a tap on the left or right edge of the navigator (a third of
// its width each) turns the page back or forward; a tap in the middle is left to others.
package org.readium.r2.navigator.util

import androidx.fragment.app.Fragment
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent

class DirectionalNavigationAdapter(private val navigator: OverflowableNavigator) : InputListener {

    override fun onTap(event: TapEvent): Boolean {
        val width = (navigator as? Fragment)?.view?.width?.takeIf { it > 0 } ?: return false
        return when {
            event.point.x < width / 3f -> navigator.goPrevious(animated = false, notify = true)
            event.point.x > width * 2 / 3f -> navigator.goNext(animated = false, notify = true)
            else -> false
        }
    }
}
