// Stand-in for Readium kotlin-toolkit's InputListener and TapEvent
// (org.readium.r2.navigator.input): taps on a navigator, in its view's coordinates.
package org.readium.r2.navigator.input

import android.graphics.PointF

data class TapEvent(val point: PointF)

interface InputListener {
    /** True when the listener took the tap. */
    fun onTap(event: TapEvent): Boolean = false
}
