/*
 * Ties a flow's collection to a lifecycle. Each start launches a new collection of the same flow
 * in the owner's lifecycle scope, and the next stop cancels it.
 */
package org.readium.r2.testapp.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Collects [flow] into [collector] while [owner] is started; add it to the owner's lifecycle.
 */
class FlowObserver<T>(
    private val owner: LifecycleOwner,
    private val flow: Flow<T>,
    private val collector: suspend (T) -> Unit
) : DefaultLifecycleObserver {

    private var job: Job? = null

    override fun onStart(owner: LifecycleOwner) {
        job = this.owner.lifecycleScope.launch { flow.collect { collector(it) } }
    }

    override fun onStop(owner: LifecycleOwner) {
        // Cancelling ends collection at its next suspension. Clearing the field makes a second
        // stop without a start do nothing.
        job?.cancel()
        job = null
    }
}
