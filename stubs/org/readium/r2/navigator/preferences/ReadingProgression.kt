// Stand-in for Readium kotlin-toolkit's ReadingProgression (org.readium.r2.navigator.preferences).
package org.readium.r2.navigator.preferences

enum class ReadingProgression { LTR, RTL }
