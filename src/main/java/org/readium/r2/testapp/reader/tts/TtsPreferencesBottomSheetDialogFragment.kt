/*
 * Shows the reading-aloud speed from the activity's shared ReaderViewModel in a Compose sheet. A
 * label and a slider are bound to the TTS speed flow, a button resets the speed to 1.0, and
 * another steps through SPEED_PRESETS. Every control writes back through setSpeed.
 */
package org.readium.r2.testapp.reader.tts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.readium.r2.testapp.R
import org.readium.r2.testapp.reader.ReaderViewModel
import org.readium.r2.testapp.reader.preferences.ActivityCreationExtrasProducer
import org.readium.r2.testapp.reader.preferences.resetButtonLabel
import org.readium.r2.testapp.reader.preferences.presetsButtonLabel
import org.readium.r2.testapp.utils.extensions.asStateWhenStarted

/** The reading-aloud settings: the speed, with a reset and a step through the presets. */
class TtsPreferencesBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * Shares the activity's model; with no producer given, the extras are the activity's default
     * ones.
     */
    private val model: ReaderViewModel by activityViewModels(
        extrasProducer = ActivityCreationExtrasProducer(null, this))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply {
            setContent {
                // For a book without reading aloud, the sheet stays empty.
                val tts = model.tts ?: return@setContent
                // Collected as Compose state, so the label and the slider redraw when the speed
                // changes.
                val speed by tts.speed.asStateWhenStarted()
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.tts_speed, speed))
                    // The slider covers 0.5x to 2x and sets the speed on every move.
                    Slider(value = speed.toFloat(), onValueChange = { tts.setSpeed(it.toDouble()) }, valueRange = 0.5f..2f)
                    Row {
                        TextButton(onClick = { tts.setSpeed(1.0) }, content = resetButtonLabel)
                        TextButton(
                            onClick = { tts.setSpeed(SPEED_PRESETS.firstOrNull { it > speed } ?: SPEED_PRESETS.first()) },
                            content = presetsButtonLabel
                        )
                    }
                }
            }
        }

    companion object {
        private val SPEED_PRESETS = listOf(0.75, 1.0, 1.25, 1.5, 2.0)
    }
}
