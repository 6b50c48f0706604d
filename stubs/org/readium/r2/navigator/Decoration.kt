// Stand-in for Readium kotlin-toolkit's Decoration and DecorableNavigator
// (org.readium.r2.navigator): marks drawn over a publication's text, by group, and the listeners
// told when the user taps one.
package org.readium.r2.navigator

import android.graphics.RectF
import androidx.annotation.ColorInt
import org.readium.r2.shared.publication.Locator

data class Decoration(
    val id: String,
    val locator: Locator,
    val style: Style,
    val extras: Map<String, Any> = emptyMap()
) {
    interface Style {
        data class Highlight(@ColorInt val tint: Int, val isActive: Boolean = false) : Style
        data class Underline(@ColorInt val tint: Int, val isActive: Boolean = false) : Style
    }
}

interface DecorableNavigator : Navigator {
    /** Replaces the decorations of [group]. */
    fun applyDecorations(decorations: List<Decoration>, group: String)

    fun addDecorationListener(group: String, listener: Listener)
    fun removeDecorationListener(listener: Listener)

    interface Listener {
        /** True when the listener took the tap. */
        fun onDecorationActivated(event: OnActivatedEvent): Boolean
    }

    /** [rect] bounds the decoration in the navigator's view. */
    data class OnActivatedEvent(val decoration: Decoration, val group: String, val rect: RectF?)
}
