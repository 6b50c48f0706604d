package org.readium.r2.testapp.domain

import android.content.Context

/** Posted on EventBus when the reader quotes a selection: its text and its Locator JSON. */
class OnCreateQuoteR23Event(val context: Context, val content: String, val locator: String)
