/*
 * Suspends the caller until the dialog is answered. Both buttons and the dismiss listener check
 * isActive, so only the first of them resumes: OK gives true, and the dismissal that follows the
 * tap is ignored.
 */
package org.readium.r2.testapp.utils.extensions

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Asks the user to confirm [message]; true for OK, false for Cancel or a dismissal. */
suspend fun Activity.confirmDialog(message: String): Boolean =
    suspendCancellableCoroutine { continuation ->
        val dialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> if (continuation.isActive) continuation.resume(true) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> if (continuation.isActive) continuation.resume(false) }
            .setOnDismissListener { if (continuation.isActive) continuation.resume(false) }
            .show()
        // Cancelling the caller closes the dialog. The dismiss listener then finds the
        // continuation inactive.
        continuation.invokeOnCancellation { dialog.dismiss() }
    }
