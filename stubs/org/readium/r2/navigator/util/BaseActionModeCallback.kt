// Stand-in for Readium kotlin-toolkit's BaseActionModeCallback (org.readium.r2.navigator.util):
// an ActionMode.Callback that only needs its menu written.
package org.readium.r2.navigator.util

import android.view.ActionMode
import android.view.Menu

abstract class BaseActionModeCallback : ActionMode.Callback {
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
    override fun onDestroyActionMode(mode: ActionMode) {}
}
