package org.readium.r2.testapp.reader

import androidx.annotation.ColorInt
import org.readium.r2.navigator.Decoration

/** Marks a highlight that has an annotation; a tap on it opens the annotation. */
data class DecorationStyleAnnotationMark(@ColorInt val tint: Int) : Decoration.Style
