// Stand-in for Readium kotlin-toolkit's ExperimentalReadiumApi (org.readium.r2.shared): marks the
// reader's classes that use navigator parts Readium calls experimental. A plain marker here.
package org.readium.r2.shared

annotation class ExperimentalReadiumApi
