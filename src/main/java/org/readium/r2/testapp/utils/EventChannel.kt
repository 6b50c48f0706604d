package org.readium.r2.testapp.utils

import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Events sent from [sendScope] to one receiver at a time; they wait while no receiver is started.
 */
class EventChannel<T>(private val channel: Channel<T>, private val sendScope: CoroutineScope) {

    fun send(event: T) {
        sendScope.launch { channel.send(event) }
    }

    fun receive(lifecycleOwner: LifecycleOwner, callback: suspend (T) -> Unit) {
        lifecycleOwner.lifecycle.addObserver(FlowObserver(lifecycleOwner, channel.receiveAsFlow(), callback))
    }
}
