// Stand-in for Readium kotlin-toolkit's PdfiumSettings (org.readium.adapter.pdfium.navigator):
// the settings of the PDF navigator. The stand-in reads every PDF left to right.
package org.readium.adapter.pdfium.navigator

import org.readium.r2.navigator.preferences.ReadingProgression

data class PdfiumSettings(val readingProgression: ReadingProgression = ReadingProgression.LTR)

/** The preferences that the user gives the PDF navigator; the stand-in takes none. */
class PdfiumPreferences
