/*
 * Holds what every reader fragment shares: the activity-scoped ReaderViewModel, and a navigator
 * that each subclass supplies and that go() uses.
 */
package org.readium.r2.testapp.reader

import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import org.readium.r2.navigator.Navigator
import org.readium.r2.shared.publication.Locator

/** A fragment of ReaderActivity that shows the book through its navigator. */
abstract class BaseReaderFragment : Fragment() {

    /**
     * The same instance as the activity and its other fragments.
     */
    val model: ReaderViewModel by activityViewModels()

    abstract val navigator: Navigator

    open fun go(locator: Locator, animated: Boolean) {
        navigator.go(locator, animated)
    }

    fun showError(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }
}
