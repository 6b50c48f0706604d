// Stand-in for Readium kotlin-toolkit's Navigator, VisualNavigator and OverflowableNavigator
// (org.readium.r2.navigator): what the reader asks of a navigator: where it is, going to a
// locator, taps, and moving a page or a resource back and forth.
package org.readium.r2.navigator

import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.shared.publication.Locator

interface Navigator {
    /** Where the reader is now; it changes as the reader moves. */
    val currentLocator: StateFlow<Locator>

    /** Shows [locator]; false when the publication has no such place. */
    fun go(locator: Locator, animated: Boolean = false): Boolean
}

interface VisualNavigator : Navigator {
    /** Listeners are asked in the order added, until one takes the event. */
    fun addInputListener(listener: InputListener)
}

interface OverflowableNavigator : VisualNavigator {

    /** The start of the resource before / after the current one, or null at either end. */
    val locatorToPreviousResource: Locator?
    val locatorToNextResource: Locator?

    /**
     * Goes a page back / forward, into the resource before / after at either end of this one.
     * With [notify], the listener hears of a move to another resource before and after it.
     */
    fun goPrevious(animated: Boolean, notify: Boolean): Boolean
    fun goNext(animated: Boolean, notify: Boolean): Boolean

    interface Listener {
        fun onPreGoPreviousResource() {}
        fun onPreGoNextResource() {}
        fun onPostGoPreviousResource(locator: Locator) {}
        fun onPostGoNextResource(locator: Locator) {}
    }
}
