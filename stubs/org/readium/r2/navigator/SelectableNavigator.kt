// Stand-in for Readium kotlin-toolkit's SelectableNavigator and Selection
// (org.readium.r2.navigator): the text that the user has selected in a navigator.
package org.readium.r2.navigator

import android.graphics.RectF
import org.readium.r2.shared.publication.Locator

/** [rect] bounds the selection in the navigator's view. */
data class Selection(val locator: Locator, val rect: RectF?)

interface SelectableNavigator : Navigator {
    suspend fun currentSelection(): Selection?
    fun clearSelection()
}
