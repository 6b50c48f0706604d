/*
 * Turns the three timer text fields into one duration and passes it to the confirm callback.
 */
package org.readium.r2.testapp.reader.tts

import androidx.compose.runtime.MutableState

// Converts the entered hours, minutes and seconds into milliseconds.
internal class TimerConfirmAction(
    private val onConfirm: (Long) -> Unit,
    private val hours: MutableState<String>,
    private val minutes: MutableState<String>,
    private val seconds: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val h = hours.value.toIntOrNull() ?: 0
        val m = minutes.value.toIntOrNull() ?: 0
        val s = seconds.value.toIntOrNull() ?: 0
        // Empty or non-numeric fields count as zero, so 1 h, 30 min and 5 s give (3600 + 1800 + 5)
        // * 1000 = 5405000 ms.
        val total = (h * 3600 + m * 60 + s) * 1000L
        onConfirm(total)
    }
}
