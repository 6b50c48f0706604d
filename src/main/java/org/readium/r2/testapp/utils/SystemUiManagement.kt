package org.readium.r2.testapp.utils

import android.app.Activity
import android.view.View
import android.view.WindowInsets
import androidx.appcompat.app.AppCompatActivity

// The system bars and the action bar of a reader: hidden while reading, shown over it on a tap.

private const val HIDDEN_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN

private const val SHOWN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

fun getIsSystemUiVisible(activity: Activity): Boolean =
    activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0

fun Activity.hideSystemUi() {
    window.decorView.systemUiVisibility = HIDDEN_FLAGS
    (this as? AppCompatActivity)?.supportActionBar?.hide()
}

fun Activity.showSystemUi() {
    window.decorView.systemUiVisibility = SHOWN_FLAGS
    (this as? AppCompatActivity)?.supportActionBar?.show()
}

fun Activity.toggleSystemUi() {
    if (getIsSystemUiVisible(this)) hideSystemUi() else showSystemUi()
}

/** Keeps the view's content clear of the system bars and the action bar. */
fun View.padSystemUi(insets: WindowInsets, activity: AppCompatActivity) {
    val bars = insets.getInsets(WindowInsets.Type.systemBars())
    val actionBar = activity.supportActionBar?.takeIf { it.isShowing }?.height ?: 0
    setPadding(bars.left, bars.top + actionBar, bars.right, bars.bottom)
}

fun View.clearPadding() = setPadding(0, 0, 0, 0)
