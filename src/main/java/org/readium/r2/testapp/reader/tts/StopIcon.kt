/*
 * Draws the stop icon with its localized description and the caller's large button modifier.
 */
package org.readium.r2.testapp.reader.tts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.readium.r2.testapp.R

internal class StopIcon(
    private val largeButtonModifier: Modifier
) {
    @Composable
    fun invoke() {
        // Chaining onto an empty Modifier yields just the supplied modifier.
        Icon(
            Icons.Default.Stop,
            stringResource(R.string.tts_stop),
            modifier = Modifier.then(largeButtonModifier)
        )
    }
}
