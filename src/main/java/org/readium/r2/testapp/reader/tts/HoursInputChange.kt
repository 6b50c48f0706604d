/*
 * Handles hour text entry by storing it after limitInput with limit 23.
 */
package org.readium.r2.testapp.reader.tts

import androidx.compose.runtime.MutableState

internal class HoursInputChange(
    private val hours: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        hours.value = limitInput(it, 23)
    }
}
