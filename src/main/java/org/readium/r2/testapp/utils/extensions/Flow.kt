package org.readium.r2.testapp.utils.extensions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.transform

/** Passes a value on at most once per [period]: the latest one, the others in between dropped. */
fun <T> Flow<T>.throttleLatest(period: Duration): Flow<T> =
    conflate().transform {
        emit(it)
        delay(period)
    }

/** The flow's value as a Compose state, updated while the screen is started. */
@Composable
fun <T> StateFlow<T>.asStateWhenStarted(): State<T> =
    collectAsStateWithLifecycle(minActiveState = Lifecycle.State.STARTED)
