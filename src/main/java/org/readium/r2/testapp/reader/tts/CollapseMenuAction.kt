/*
 * Closes a dropdown menu by setting its shared expanded state to false.
 */
package org.readium.r2.testapp.reader.tts

import androidx.compose.runtime.MutableState

internal class CollapseMenuAction(
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
