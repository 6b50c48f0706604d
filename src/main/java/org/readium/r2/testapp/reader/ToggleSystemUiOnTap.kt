/*
 * Handles a tap at any offset by toggling the host activity's system UI, then syncing the TTS
 * controls with that new state.
 */
package org.readium.r2.testapp.reader

import androidx.compose.ui.geometry.Offset
import org.readium.r2.testapp.utils.getIsSystemUiVisible
import org.readium.r2.testapp.utils.toggleSystemUi

private class ToggleSystemUiOnTap(
    private val fragment: VisualReaderFragment,
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        fragment.requireActivity()
            .toggleSystemUi()

        // Runs after the toggle so the visibility passed to the TTS controls is the new state;
        // nothing happens here when tts is null.
        fragment
            .model
            .tts
            ?.showControls(
                getIsSystemUiVisible(
                    fragment.requireActivity(),
                ),
            )
    }
}
