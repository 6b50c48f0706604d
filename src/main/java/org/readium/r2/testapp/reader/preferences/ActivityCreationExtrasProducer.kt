/*
 * Supplies view-model creation extras: the caller's producer wins when it exists and returns
 * non-null, otherwise the host activity's default extras are used.
 */
package org.readium.r2.testapp.reader.preferences

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val fragment: Fragment,
) : () -> CreationExtras {

    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
