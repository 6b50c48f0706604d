/*
 * Builds the sleep timer entries inside a dropdown menu from pairs of label resource and option.
 * Every click first collapses the menu through the shared expanded state. The manual entry then
 * raises the dialog flag. The other entries hand their option to the view model on the given
 * coroutine scope.
 */
package org.readium.r2.testapp.reader.tts

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.readium.r2.testapp.reader.AudioReaderFragment

// Sleep timer menu: the manual option opens the custom dialog, the others start the timer directly.
internal class TimerMenuItems(
    private val menuItems: List<Pair<Int, AudioReaderFragment.TimerOffOpt>>,
    private val expanded: MutableState<Boolean>,
    private val showCustomDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val model: TtsViewModel,
    private val context: Context
) {
    @Composable
    fun ColumnScope.invoke() {
        for ((labelRes, opt) in menuItems) {
            if (opt == AudioReaderFragment.TimerOffOpt.SET_MANUAL) {
                DropdownMenuItem(
                    text = { Text(stringResource(labelRes)) },
                    onClick = remember {
                        {
                            expanded.value = false
                            showCustomDialog.value = true
                        }
                    }
                )
            } else {
                DropdownMenuItem(
                    text = { Text(stringResource(labelRes)) },
                    onClick = {
                        expanded.value = false
                        scope.launch {
                            try {
                                // The option is stored before the timer starts, and if storing
                                // throws, the start is skipped.
                                model.updateTimerOff(opt, context)
                                model.startTimerOff(context, null)
                            } catch (e: Exception) {
                                // Failures are printed and not rethrown, which leaves the menu
                                // closed.
                                e.printStackTrace()
                            }
                        }
                    }
                )
            }
        }
    }
}
