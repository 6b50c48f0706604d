// Stand-in for Readium kotlin-toolkit's Language (org.readium.r2.shared.util): a BCP 47 language
// tag and its Locale.
package org.readium.r2.shared.util

import java.util.Locale

data class Language(val code: String) {
    val locale: Locale get() = Locale.forLanguageTag(code)
}
