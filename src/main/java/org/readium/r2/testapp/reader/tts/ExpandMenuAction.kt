/*
 * Opens a menu by setting the shared expanded state to true.
 */
package org.readium.r2.testapp.reader.tts

import androidx.compose.runtime.MutableState

internal class ExpandMenuAction(
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = true
    }
}
