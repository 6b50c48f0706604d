/*
 * Draws the main playback button icon, showing pause while playing and play otherwise, and applies
 * the caller's large button modifier.
 */
package org.readium.r2.testapp.reader.tts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.readium.r2.testapp.R

internal class PlayPauseIcon(
    private val playing: Boolean,
    private val largeButtonModifier: Modifier
) {
    @Composable
    fun invoke() {
        // The same playing flag picks both the icon and its description, so the two always match.
        Icon(
            if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
            stringResource(if (playing) R.string.tts_pause else R.string.tts_play),
            modifier = Modifier.then(largeButtonModifier)
        )
    }
}
