/*
 * Handles second text entry by storing the text after limitInput with limit 59.
 */
package org.readium.r2.testapp.reader.tts

import androidx.compose.runtime.MutableState

internal class SecondsInputChange(
    private val seconds: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        seconds.value = limitInput(it, 59)
    }
}
