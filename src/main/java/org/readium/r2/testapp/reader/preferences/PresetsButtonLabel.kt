/*
 * Label for a presets button, written as a RowScope content lambda so it can be passed straight to
 * a Compose Button's content slot.
 */
package org.readium.r2.testapp.reader.preferences

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.readium.r2.testapp.R

internal val presetsButtonLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.usersettings_cp_presets)) }
